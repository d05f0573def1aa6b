#!/bin/sh
# Run by Maven at generate-sources: puts each AAR's classes on the class path (target/classes),
# turns its R.txt into an R.java, and has aapt make this library's R and resource apk.
set -e
cd target
gen=generated-sources/r
mkdir -p classes $gen aar-unpacked
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [ -s "$dir/R.txt" ] || continue
  out=$gen/$(echo "$pkg" | tr . /)
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != type { if (type) print "}"; type = $2; print "public static final class " type " {" }
    { value = $4; for (i = 5; i <= NF; i++) value = value " " $i
      print "public static " ($1 == "int" ? "final " : "") $1 " " $3 " = " value ";" }
    END { print "}\n}" }' "$dir/R.txt" > "$out/R.java"
done
aapt package -f -m -J $gen -F res.apk -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk
