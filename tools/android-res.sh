#!/usr/bin/env bash
# Usage: android-res.sh <basedir> <target> <framework-res.apk>
# After maven-dependency-plugin has copied the AARs into <target>/aar/{main,test}/*.aar:
#  1. unzips each AAR into <target>/aar/x/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes (main) or target/test-classes (test)
#  2. runs aapt over the app's res + every AAR's res -> target/resources.ap_ + R.java for every package
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; T=$2; FW=$3
AAR=$T/aar
X=$AAR/x
STAMP=$T/android-res.stamp

# Skip when nothing changed since the last run (warm builds).
if [[ -f $STAMP && -f $T/resources.ap_ && -d $T/generated-sources/r ]] && \
   [[ -z $(find "$AAR/main" "$AAR/test" "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$0" -newer "$STAMP" -print -quit) ]]; then
  echo "android-res: up to date"; exit 0
fi

# 1. unpack AARs; library classes
rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/test-classes"
for scope in main test; do
  dest=$T/classes; [[ $scope == test ]] && dest=$T/test-classes
  for f in "$AAR/$scope"/*.aar; do
    d=$X/$(basename "$f" .aar)
    unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [[ -f $j ]] && { unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$dest" || [[ $? == 11 ]]; }  # keep META-INF/*.kotlin_module: kotlinc finds top-level functions through it
    done
  done
done

# 2. resources. aapt v1 (Android 10 era) chokes on some aapt2-era constructs in AAR res: patch copies.
for f in "$X"/*/res/values*/*.xml; do
  [[ -f $f ]] || continue
  # <id name="x"/> shorthand -> <item type="id">; android:lStar (API 31) is unknown to the API 29 framework-res.apk
  sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' "$f"
done
RESARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$X"/*/; do
  m=$d/AndroidManifest.xml
  [[ -f $m ]] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]] && RESARGS+=(-S "$d/res")
done
# The project checks in R for coil.base and androidx.navigation.common (ids pinned in public.xml): no second R.
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v -x -e '' -e coil.base -e androidx.navigation.common | sort -u | paste -sd: -)
# aapt's framework-res.apk (API 29) lacks attributes of later APIs that the manifest names.
MANIFEST=$T/aapt-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$MANIFEST")"
sed -E 's/ android:dataExtractionRules="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$MANIFEST"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RESARGS[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA"
# The app's own R is checked in (src/main/java/ru/dalnelin/client/R.java).
rm -f "$T/generated-sources/r/ru/dalnelin/client/R.java"
# androidx.core code reads R.styleable.ColorStateListItem_android_lStar, dropped above: alias it to the
# index of the library's own lStar attr so the field exists (NoSuchFieldError otherwise).
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

# 3. Robolectric binary-resources config
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=ru.dalnelin.client
PROPS
touch "$STAMP"
echo "android-res: $(ls "$AAR"/main | wc -l) main AARs, $(ls "$AAR"/test | wc -l) test AARs, ${#PKGS[@]} packages"
