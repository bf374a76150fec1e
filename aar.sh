#!/bin/bash
# Run by exec-maven-plugin in generate-sources, right after maven-dependency-plugin copied every resolved .aar to target/aar.
#  1. unpack each AAR; extract its classes.jar (+ libs/*.jar) into target/classes => on javac's and surefire's classpath
#  2. patch AAR res for Debian's aapt 10 (framework-res.apk is API 29)
#  3. keep the ids of the committed R.java: write target/public-res/values/public.xml from it
#  4. aapt: target/resources.ap_ + R.java for every AAR package that has resources (R.txt not empty); the app's own
#     R.java from aapt is deleted, the app compiles against src/main/java/com/selmera/ai/R.java
set -eu -o pipefail
cd "$(dirname "$0")"
T=target X=target/aar-x FW=/usr/share/android-framework-res/framework-res.apk RJ=src/main/java/com/selmera/ai/R.java
[ -x /usr/bin/aapt ] && [ -f $FW ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $X $T/public-res; mkdir -p $X/android-ext/res/values $T/classes $T/generated-sources/r $T/public-res/values
S=() P=()
for f in $T/aar/*.aar; do
  d=$X/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
rm -f $T/aar/*.aar  # copy-dependencies copies the current set again next build: no stale versions
rm -rf $X/*/res/*-v3[0-9]  # API 30+ variants use android: attrs/colors that API 29 framework-res lacks
# aapt2-only syntax -> aapt 1: inline <macro>s, <id/> -> <item type="id"/>, no format on android: attrs in styleables,
# percent <dimen> -> <item type="dimen">, forward "@id/" references in layouts -> "@+id/"
cat $X/*/res/values/*.xml | grep -o '<macro name="[^"]*">[^<]*</macro>' \
  | sed 's#<macro name="\([^"]*\)">\([^<]*\)</macro>#s|@macro/\1\\([<"]\\)|\2\\1|g#' > $X/macros.sed || true
find $X/*/res -name '*.xml' -print0 | xargs -0 sed -i -f $X/macros.sed -e '
  s#<macro name="[^"]*">[^<]*</macro>##g
  s#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g
  s#<attr format="[^"]*" name="android:#<attr name="android:#g
  s#<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>#<item type="dimen" name="\1">\2</item>#g
  s#"@id/#"@+id/#g'
# androidx.core's ColorStateListItem styleable needs android:lStar (API 31): give aapt a 2nd "android" package with it
echo '<manifest package="android"/>' > $X/android-ext/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $X/android-ext/res/values/public.xml
aapt package -f -x -M $X/android-ext/AndroidManifest.xml -S $X/android-ext/res -F $X/android-ext.apk
# R.java's ids as public.xml: every id, and each other resource that src/main/res defines (style: "_" is ".")
{ echo '<resources>'
  awk '/static final class/ { t = $5 } /public static int/ { n = $4; sub(/;/, "", $6); print t, n, $6 }' $RJ |
  while read -r t n v; do
    r=$n; [ "$t" = style ] && r=${n//_/.}
    if [ "$t" = id ]; then echo "<item type=\"id\" name=\"$n\"/>"
    elif ! ls src/main/res/$t*/$n.* >/dev/null 2>&1 && ! grep -qs "<$t name=\"$r\"" src/main/res/values/*.xml; then continue; fi
    printf '<public type="%s" name="%s" id="0x%x"/>\n' "$t" "$r" "$v"
  done
  echo '</resources>'; } > $T/public-res/values/public.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/public-res "${S[@]}" \
  -I $FW -I $X/android-ext.apk -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/resources.ap_ \
  2>&1 | { grep -v 'type entryCount\|entry count inconsistent' || true; }  # harmless warnings about the lStar id
rm -f $T/generated-sources/r/com/selmera/ai/R.java
