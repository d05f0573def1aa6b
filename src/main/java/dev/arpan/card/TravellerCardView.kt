/*
 * Draws a card whose children are clipped to a rounded-corner shape, with a tinted fill and
 * elevation shadow behind them. XML attributes or the public setters fill the corner, color and
 * elevation fields. Those fields build a ShapeAppearanceModel, and a MaterialShapeDrawable
 * installed as the background draws the fill and shadow from it. The same model is turned into a
 * mask path whenever it or the view size changes. Children are drawn into an offscreen layer or
 * bitmap, and the mask is then drawn with a clearing paint to erase pixels outside the shape. The
 * model must always be rebuilt before the drawable, because the drawable copies it.
 */
package dev.arpan.card

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.Px

import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.shape.ShapeAppearancePathProvider

/**
 * A FrameLayout that clips its children to a rounded-corner shape and draws an
 * elevation shadow behind that shape.
 */
public class TravellerCardView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    // Shared helper that turns the model's corners into a Path for a given bounds rect.
    @SuppressLint("RestrictedApi")
    private val pathProvider: ShapeAppearancePathProvider = ShapeAppearancePathProvider.getInstance()

    private val maskRect: RectF = RectF()
    // Holds the shape outline plus the full bounds rect, and is reused across size changes to
    // avoid allocating a new path each time.
    private val maskPath: Path = Path()

    @ColorInt
    private var cardBackgroundColor = Color.WHITE
    private var cornerSizeTopLeft: Float = 0f
    private var cornerSizeTopRight: Float = 0f
    private var cornerSizeBottomLeft: Float = 0f
    private var cornerSizeBottomRight: Float = 0f
    private var cardElevation: Float = 0f
    @ColorInt
    private var shadowColor: Int = Color.DKGRAY

    // CLEAR mode sets every pixel the paint covers to transparent, so drawing maskPath erases
    // those pixels. Anti-aliasing softens the curved corner edges.
    private val clipPaint: Paint = paint {
        isAntiAlias = true
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    // Assigned first inside updateShapeAppearanceModel during init. It must exist before
    // updateShadowDrawable runs, since that method reads it.
    private lateinit var shapeAppearanceModel: ShapeAppearanceModel

    private lateinit var shadowDrawable: MaterialShapeDrawable

    init {
        setWillNotDraw(true)

        val a =
            context.obtainStyledAttributes(
                attrs,
                R.styleable.TravellerCardView,
                defStyleAttr,
                0
            )

        cardBackgroundColor =
            a.getColor(
                R.styleable.TravellerCardView_tcv_backgroundColor, Color.WHITE
            )
        val cornerSize =
            a.getDimension(R.styleable.TravellerCardView_tcv_cornerSize, 0f)
        cornerSizeTopLeft =
            a.getDimension(
                R.styleable.TravellerCardView_tcv_cornerSizeTopLeft, 0f
            )
        cornerSizeTopRight =
            a.getDimension(
                R.styleable.TravellerCardView_tcv_cornerSizeTopRight, 0f
            )
        cornerSizeBottomLeft =
            a.getDimension(
                R.styleable.TravellerCardView_tcv_cornerSizeBottomLeft, 0f
            )
        cornerSizeBottomRight =
            a.getDimension(
                R.styleable.TravellerCardView_tcv_cornerSizeBottomRight, 0f
            )

        cardElevation = a.getDimension(R.styleable.TravellerCardView_tcv_elevation, 0f)
        shadowColor = a.getColor(R.styleable.TravellerCardView_tcv_shadowColor, Color.DKGRAY)

        // A nonzero shared size overrides all four per-corner attributes. For example,
        // tcv_cornerSize 8px with tcv_cornerSizeTopLeft 16px gives all corners 8px, so the
        // per-corner values apply only when the shared size is 0 or absent.
        if (cornerSize != 0f) {
            cornerSizeTopLeft = cornerSize
            cornerSizeTopRight = cornerSize
            cornerSizeBottomLeft = cornerSize
            cornerSizeBottomRight = cornerSize
        }

        // During init width and height are still 0, so the mask built here is empty. onSizeChanged
        // builds the real one.
        updateShapeAppearanceModel()
        updateShadowDrawable()

        a.recycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Ensure MaterialShapeDrawable shadows aren't clipped.
        tellParentNotClip(this)
    }

    // The mask path depends on the bounds, so it is rebuilt for every new size.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShapeMask(w, h)
    }

    // Reuses the current model so its rounded corner treatment carries over, and only the four
    // corner sizes are replaced.
    private fun updateShapeAppearanceModel() {
        val tempModel =
            if (::shapeAppearanceModel.isInitialized) {
                shapeAppearanceModel
            } else {
                ShapeAppearanceModel.builder()
                    .setAllCorners(RoundedCornerTreatment())
                    .build()
            }
        shapeAppearanceModel = tempModel.toBuilder()
            .setTopLeftCornerSize(cornerSizeTopLeft)
            .setTopRightCornerSize(cornerSizeTopRight)
            .setBottomLeftCornerSize(cornerSizeBottomLeft)
            .setBottomRightCornerSize(cornerSizeBottomRight).build()
        updateShapeMask(width, height)
    }

    // Reuses one drawable across updates. Only the first creation sets up the elevation overlay
    // and forces compat-mode shadows, so the drawable paints its own shadow from the elevation
    // value.
    private fun updateShadowDrawable() {
        val tempDrawable =
            if (::shadowDrawable.isInitialized) {
                shadowDrawable
            } else {
                MaterialShapeDrawable(shapeAppearanceModel).apply {
                    initializeElevationOverlay(context)
                    setShadowCompatibilityMode(MaterialShapeDrawable.SHADOW_COMPAT_MODE_ALWAYS)
                }
            }
        tempDrawable.shapeAppearanceModel = shapeAppearanceModel
        tempDrawable.setShadowColor(shadowColor)
        tempDrawable.setTint(cardBackgroundColor)
        tempDrawable.elevation = cardElevation
        // Calls the superclass directly, because this class's own setBackground override discards
        // every call.
        super.setBackground(tempDrawable)
        shadowDrawable = tempDrawable
    }

    private fun updateShapeMask(width: Int, height: Int) {
        // Update the mask
        maskRect.set(0f, 0f, width.toFloat(), height.toFloat())
        // An interpolation of 1f produces the corners at their full configured size.
        pathProvider.calculatePath(shapeAppearanceModel, /* interpolation= */ 1f, maskRect, maskPath)

        // Add the full rect so that the area outside the shape is cleared when the mask is drawn.
        maskPath.addRect(maskRect, Path.Direction.CCW)
    }

    /**
     * Sets the corner sizes of this card in pixels.
     */
    public fun setCornerSizes(@Px cornerSizeTopLeft: Float, @Px cornerSizeTopRight: Float,
                              @Px cornerSizeBottomLeft: Float, @Px cornerSizeBottomRight: Float) {
        this.cornerSizeTopLeft = cornerSizeTopLeft
        this.cornerSizeTopRight = cornerSizeTopRight
        this.cornerSizeBottomLeft = cornerSizeBottomLeft
        this.cornerSizeBottomRight = cornerSizeBottomRight
        // The model is rebuilt first so the drawable and the mask both pick up the new corners.
        updateShapeAppearanceModel()
        updateShadowDrawable()
    }

    /**
     * Sets the elevation of this card in pixels.
     */
    public fun setCardElevation(@Px cardElevation: Float) {
        this.cardElevation = cardElevation
        // Elevation only affects the shadow drawable, so the model and mask stay as they are.
        updateShadowDrawable()
    }

    /**
     * Sets the background color of this card.
     */
    public fun setCardBackgroundColor(@ColorInt cardBackgroundColor: Int) {
        this.cardBackgroundColor = cardBackgroundColor
        updateShadowDrawable()
    }

    // Padding calls are ignored, so children are always laid out against the full card bounds.
    @SuppressLint("MissingSuperCall")
    public override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Padding not supported.
    }

    // The background can only change through updateShadowDrawable, so outside calls are dropped.
    // Use setCardBackgroundColor instead.
    @SuppressLint("MissingSuperCall")
    public override fun setBackground(background: Drawable?) {
        // Background treated specially.
    }

    @SuppressLint("MissingSuperCall")
    public override fun setBackgroundColor(color: Int) {
        // Background treated specially.
    }

    @SuppressLint("MissingSuperCall")
    public override fun setBackgroundResource(resid: Int) {
        // Background treated specially.
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (isInEditMode) {
            // In the layout preview, children are drawn into a bitmap the size of the view and
            // masked there. The masked bitmap is then drawn onto the real canvas.
            val origin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val newCanvas = Canvas(origin)
            super.dispatchDraw(newCanvas)
            clipPaint.isDither = false
            newCanvas.drawPath(maskPath, clipPaint)
            canvas.drawBitmap(origin, 0f, 0f,  null)
        } else {
            // The offscreen layer confines the CLEAR paint to the children's pixels. Without it,
            // the mask would also erase the background fill and shadow already drawn on this
            // canvas.
            val saveCount = canvas.saveLayer(null, null)
            super.dispatchDraw(canvas)
            canvas.drawPath(maskPath, clipPaint)
            canvas.restoreToCount(saveCount)
        }
    }
}

/**
 * Recurses upward, turning off clipChildren on each ViewGroup ancestor. It stops at the first
 * parent that is not a ViewGroup.
 */
private fun tellParentNotClip(view: View) {
    (view.parent as? ViewGroup)?.apply { clipChildren = false }
    (view.parent as? ViewGroup)?.let(::tellParentNotClip)
}

/**
 * Builds a Paint and applies the given configuration block to it.
 */
private fun paint(block: Paint.() -> Unit) = Paint().apply(block)
