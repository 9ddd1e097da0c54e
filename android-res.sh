#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, phase generate-sources) after maven-dependency-plugin copied
# every AAR of the closure into target/aar/main/*.aar and the test-only ones into target/aar/test/*.aar.
# Usage: android-res.sh <android-all.jar>
#  1) unpack each AAR; merge its classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test AARs): these directories are on kotlinc's and surefire's class paths;
#  2) aapt2: R.java for the app AND for every library package (AAR classes.jar files hold no R
#     classes), plus the binary resource table target/resources.ap_ that Robolectric loads;
#     Debian's framework-res.apk is API 29, so attrs added later (android:lStar, used by androidx.core)
#     come from a stub "android" package built here with their real IDs taken from android-all;
#  3) javac the R classes into target/classes;
#  4) write target/test-classes/com/android/tools/test_config.properties, which Robolectric reads.
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")"
ANDROID_ALL=$1
T=target
W=$T/android-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for tool in aapt2 unzip javac javap; do
  command -v $tool >/dev/null || { echo "android-res.sh: $tool missing (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install -y android-framework-res)" >&2; exit 1; }
rm -rf "$W"; mkdir -p "$W/flat" "$W/stub/res/values" "$T/generated-sources/r"

# 1) AARs
overlays=()
pkgs=()
for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  mkdir -p "$classes"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar); d=$W/aar/$name
    mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$classes" 2>/dev/null
    done
    if [ -d "$d/res" ]; then
      aapt2 compile --dir "$d/res" -o "$W/flat/$name.zip"
      overlays+=(-R "$W/flat/$name.zip")
    fi
    # a library whose code uses its own R (non-empty R.txt) needs an R class in its package
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done
aapt2 compile --dir src/main/res -o "$W/flat/app.zip"
overlays+=(-R "$W/flat/app.zip")          # last overlay wins: the app's own resources

# 2a) stub framework package: public attrs of android-all missing from Debian's API 29 framework-res
aapt2 dump resources "$FRAMEWORK" 2>/dev/null | sed -n 's/.* attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$W/fw-attrs.txt"
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' \
  | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | sort -k1,1 > "$W/all-attrs.txt"
{
  echo '<resources>'
  join -v1 "$W/all-attrs.txt" "$W/fw-attrs.txt" | while read -r n id; do
    printf '  <attr name="%s"/><public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$id"
  done
  echo '</resources>'
} > "$W/stub/res/values/attrs.xml"
echo '<manifest package="android"/>' > "$W/stub/AndroidManifest.xml"
aapt2 compile --dir "$W/stub/res" -o "$W/stub/res.zip"
aapt2 link --manifest "$W/stub/AndroidManifest.xml" -o "$W/stub/framework-stub.apk" "$W/stub/res.zip"

# 2b) link
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" -I "$W/stub/framework-stub.apk" \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" \
  --java "$T/generated-sources/r" ${extra:+--extra-packages "$extra"}

# 3) R classes
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

# 4) Robolectric's build-system properties
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.peltaria.printer
PROPS
echo "android-res.sh: R classes for com.peltaria.printer + ${#pkgs[@]} library packages; resources in $T/resources.ap_"
