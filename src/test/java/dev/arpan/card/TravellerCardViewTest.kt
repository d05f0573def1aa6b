/*
 * Robolectric tests check that TravellerCardView turns its attributes into a MaterialShapeDrawable
 * background, clips its children to the rounded corners, and applies its setters to that same
 * drawable. They also check that attaching the card turns off clipChildren on its ancestors, and
 * that outside background and padding calls are ignored. Helpers build cards from attribute pairs,
 * read the four resolved corner sizes, and lay out and draw a card into a bitmap so the tests can
 * assert on pixels.
 */
package dev.arpan.card

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.material.shape.MaterialShapeDrawable

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TravellerCardViewTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each pair holds an attribute id and its raw string value, for example "20px" or "#0000ff",
     * which the view parses as if they came from XML.
     */
    private fun card(vararg attrs: Pair<Int, String>): TravellerCardView {
        val builder = Robolectric.buildAttributeSet()
        attrs.forEach { (attr, value) -> builder.addAttribute(attr, value) }
        return TravellerCardView(context, builder.build())
    }

    /**
     * The cast throws if the background has been replaced, so tests that read shape also prove the
     * drawable is still in place.
     */
    private val TravellerCardView.shape get() = background as MaterialShapeDrawable

    /**
     * Sizes resolve against 1000 by 1000 bounds, but absolute px sizes ignore the bounds, so "7px"
     * yields 7. The list order is top-left, top-right, bottom-left, bottom-right.
     */
    private fun corners(card: TravellerCardView): List<Float> {
        val model = card.shape.shapeAppearanceModel
        val bounds = RectF(0f, 0f, 1000f, 1000f)
        return listOf(model.topLeftCornerSize, model.topRightCornerSize,
            model.bottomLeftCornerSize, model.bottomRightCornerSize).map { it.getCornerSize(bounds) }
    }

    /** Lays the card out at the given size with one red child filling it, and draws it. */
    private fun drawn(card: TravellerCardView, width: Int, height: Int): Bitmap {
        // The child is added only once, so redrawing at a new size reuses the same child and
        // re-tests the card's mask.
        if (card.childCount == 0) {
            card.addView(View(context).apply { setBackgroundColor(Color.RED) })
        }
        card.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        // The card is laid out at the origin so bitmap coordinates match card coordinates.
        card.layout(0, 0, width, height)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { card.draw(Canvas(it)) }
    }

    @Test
    fun attributesShapeTheBackgroundDrawable() {
        val card = card(R.attr.tcv_backgroundColor to "#0000ff", R.attr.tcv_shadowColor to "#00ff00",
            R.attr.tcv_cornerSizeTopLeft to "1px", R.attr.tcv_cornerSizeTopRight to "2px",
            R.attr.tcv_cornerSizeBottomLeft to "3px", R.attr.tcv_cornerSizeBottomRight to "4px",
            R.attr.tcv_elevation to "8px")
        assertEquals(listOf(1f, 2f, 3f, 4f), corners(card))
        assertEquals(8f, card.shape.elevation)
        assertEquals(Color.BLUE, card.shape.tintList!!.defaultColor)
        // The shadow below the shape takes the shadow colour.
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // The 10px inset leaves room below the shape, so row 93 falls in the shadow drawn outside
        // the bounds.
        card.shape.setBounds(10, 10, 90, 90)
        card.shape.draw(Canvas(bitmap))
        val shadow = bitmap.getPixel(50, 93)
        assertEquals(0, Color.red(shadow))
        assertEquals(255, Color.green(shadow))

        // A non-zero tcv_cornerSize overrides the per-corner attributes, giving 7 on all four
        // corners even though top-left asks for 1.
        assertEquals(List(4) { 7f },
            corners(card(R.attr.tcv_cornerSize to "7px", R.attr.tcv_cornerSizeTopLeft to "1px")))
        // A zero tcv_cornerSize does not override, so the top-left value of 2 applies and the
        // other corners stay 0.
        assertEquals(listOf(2f, 0f, 0f, 0f),
            corners(card(R.attr.tcv_cornerSize to "0px", R.attr.tcv_cornerSizeTopLeft to "2px")))

        // With no attributes the card has square corners, no elevation and a white tint.
        val plain = TravellerCardView(context)
        assertEquals(List(4) { 0f }, corners(plain))
        assertEquals(0f, plain.shape.elevation)
        assertEquals(Color.WHITE, plain.shape.tintList!!.defaultColor)
    }

    @Test
    fun childrenAreClippedToTheCornersAtEverySize() {
        val card = card(R.attr.tcv_cornerSize to "20px")
        var bitmap = drawn(card, 100, 100)
        // Pixel (1,1) lies outside the 20px corner arc, so the mask leaves it transparent while
        // the centre shows the red child.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 1))
        assertEquals(Color.RED, bitmap.getPixel(50, 50))
        // At the wider size, (198,98) sits in the new bottom-right corner, which shows that the
        // mask follows the card's size.
        bitmap = drawn(card, 200, 100)
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(198, 98))
        assertEquals(Color.RED, bitmap.getPixel(150, 50))
    }

    @Test
    fun setCornerSizesReshapesDrawableAndMask() {
        val card = card()
        // The card is drawn once first so that a mask already exists, and setCornerSizes must then
        // replace it.
        drawn(card, 100, 100)
        card.setCornerSizes(0f, 0f, 0f, 30f)
        assertEquals(listOf(0f, 0f, 0f, 30f), corners(card))
        val bitmap = drawn(card, 100, 100)
        assertEquals(Color.RED, bitmap.getPixel(1, 1))
        // Only bottom-right is rounded (30), so top-left (1,1) stays red and (98,98) is cut away.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(98, 98))
    }

    @Test
    fun setCardElevationReachesTheSameDrawable() {
        val card = card()
        val drawable = card.shape
        card.setCardElevation(6f)
        assertSame(drawable, card.background)
        assertEquals(6f, drawable.elevation)
    }

    @Test
    fun setCardBackgroundColorReachesTheSameDrawable() {
        val card = card()
        val drawable = card.shape
        card.setCardBackgroundColor(Color.BLUE)
        assertSame(drawable, card.background)
        assertEquals(Color.BLUE, drawable.tintList!!.defaultColor)
    }

    @Test
    fun attachingTurnsOffClipChildrenOnEveryAncestor() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val inner = FrameLayout(activity).apply { addView(card()) }
        activity.setContentView(FrameLayout(activity).apply { addView(inner) })
        // Idling the main looper lets pending attach work run before the ancestors are inspected.
        shadowOf(Looper.getMainLooper()).idle()
        var parent = inner.getChildAt(0).parent
        var count = 0
        while (parent is ViewGroup) {
            assertFalse(parent.clipChildren)
            parent = parent.parent
            count++
        }
        // More than two levels means the walk went past both FrameLayouts into the activity's own
        // view hierarchy.
        assertTrue(count > 2)
    }

    @Test
    fun outsideBackgroundAndPaddingAreIgnored() {
        val card = card()
        val drawable = card.shape
        // Each of these calls would normally replace the background or set padding, yet the card
        // keeps its drawable and zero padding.
        card.setBackground(ColorDrawable(Color.RED))
        card.setBackgroundColor(Color.RED)
        card.setBackgroundResource(android.R.drawable.btn_default)
        card.setPadding(5, 5, 5, 5)
        assertSame(drawable, card.background)
        assertEquals(listOf(0, 0, 0, 0),
            listOf(card.paddingLeft, card.paddingTop, card.paddingRight, card.paddingBottom))
    }
}
