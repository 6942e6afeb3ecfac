#!/usr/bin/env bash
# Prepares an Android app for javac + Robolectric under plain Maven (no Android Gradle plugin).
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has put
#   main (compile-scope) AARs in  $OUT/android/aar/main/*.aar
#   test-only AARs              in  $OUT/android/aar/test/*.aar
# It
#   1. explodes each AAR into $OUT/android/exploded/<file-name>/
#   2. unzips each main AAR's classes.jar (+ libs/*.jar) into $OUT/classes       (compile + test class path)
#      and each test AAR's classes.jar (+ libs/*.jar)     into $OUT/test-classes  (test class path)
#   3. runs Debian's aapt once: R.java for the app package and every AAR package (--extra-packages)
#      into $OUT/generated-sources/r, and the resource apk $OUT/android/resources.ap_
#   4. writes $OUT/test-classes/com/android/tools/test_config.properties for Robolectric
# Needs: aapt, android-framework-res, unzip (Debian: apt-get install -y aapt android-framework-res unzip)
# Usage: android-prepare.sh <project basedir> <project build dir>
set -euo pipefail

BASE=${1:?basedir}
OUT=${2:?build dir}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
WORK=$OUT/android
GEN=$OUT/generated-sources/r
APK=$WORK/resources.ap_

command -v "$AAPT" >/dev/null || { echo "android-prepare: '$AAPT' not found (apt-get install -y aapt)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prepare: unzip not found (apt-get install -y unzip)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prepare: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# package="..." of a manifest (first match; the attribute may sit on its own line)
manifest_package() { tr '\n' ' ' < "$1" | grep -o 'package="[^"]*"' | head -n 1 | cut -d'"' -f2; }

APP_PACKAGE=$(manifest_package "$MANIFEST" || true)
[ -n "$APP_PACKAGE" ] || { echo "android-prepare: no package=\"...\" in $MANIFEST" >&2; exit 1; }

# 1 + 2: explode AARs, put their classes on the class path
explode() { # <aar dir> <classes dest>
    local src=$1 classes=$2 aar name dir jar rc
    mkdir -p "$classes"
    for aar in "$src"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$WORK/exploded/$name
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            rc=0
            unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || rc=$?
            # 11 = nothing matched: support-v4's classes.jar holds nothing but META-INF
            [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "android-prepare: unzip $jar failed ($rc)" >&2; exit $rc; }
        done
    done
}
rm -rf "$WORK/exploded"
explode "$WORK/aar/main" "$OUT/classes"
explode "$WORK/aar/test" "$OUT/test-classes"

# 3: aapt. -S order = priority (first wins): app res, then every main AAR that has resources.
res_args=()
[ -d "$RES" ] && res_args+=(-S "$RES")
packages=()
for aar in "$WORK"/aar/main/*.aar; do
    [ -e "$aar" ] || continue
    dir=$WORK/exploded/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
        res_args+=(-S "$dir/res")
    fi
    [ -f "$dir/AndroidManifest.xml" ] && packages+=("$(manifest_package "$dir/AndroidManifest.xml")")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v -x -F "$APP_PACKAGE" | sort -u | paste -s -d: -)
asset_args=()
[ -d "$ASSETS" ] && asset_args+=(-A "$ASSETS")

rm -rf "$GEN" && mkdir -p "$GEN" "$WORK"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
    -J "$GEN" --extra-packages "$extra" -F "$APK"

# 4: Robolectric 4.x "build system API" file (read from the test class path).
#    4.18.1 reads android_merged_manifest, android_resource_apk, android_custom_package.
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
# written by tools/android-prepare.sh (android_merged_assets: AGP writes it, 4.18.1 does not read it)
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
EOF
