#!/bin/bash
# Builds the Android part that Maven can't: unpacks the AARs that copy-dependencies put in BUILD/aars
# (their classes.jar into BUILD/classes, or BUILD/test-classes for the test AARs in BUILD/test-aars; their res/ to aapt), makes R with Debian's aapt and packages the
# resources into BUILD/app.ap_, which Robolectric reads through com/android/tools/test_config.properties.
set -e
BUILD=${1:-target}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$BUILD/classes" "$BUILD/generated-sources/r" "$BUILD/aar" "$BUILD/test-classes/com/android/tools"

RES_ARGS=()
PACKAGES=()
for aar in "$BUILD"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$BUILD/aar/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$BUILD/classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

for aar in "$BUILD"/test-aars/*.aar; do
    [ -f "$aar" ] && unzip -q -o -p "$aar" classes.jar > "$BUILD/test-aar.jar" \
        && unzip -q -o "$BUILD/test-aar.jar" -d "$BUILD/test-classes" && rm "$BUILD/test-aar.jar"
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
ASSETS=()
[ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -S "$ROOT/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK" \
    --extra-packages "$EXTRA" \
    -J "$BUILD/generated-sources/r" \
    -F "$BUILD/app.ap_"

cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$(cd "$BUILD" && pwd)/app.ap_
android_custom_package=com.vmb.wifipassword.view2017
PROPS
