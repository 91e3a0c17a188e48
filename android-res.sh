#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, gathers the assets and runs Debian's aapt to make R and
# target/resources.ap_, then writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/exploded" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/assets" "$T/generated-sources/r"

res=() packages=()
for scope in main test; do
    classes=$T/classes
    [ $scope = test ] && classes=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/exploded/$scope/$(basename "$aar" .aar)
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ $scope = main ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
        fi
    done
done

# The icon font is DejaVu Sans under the name the app loads; the result page's gauges are canvas-gauges.
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$T/assets/fontawesome.ttf"
if [ ! -s "$T/assets/gauge.min.js" ]; then
    tgz=$(cd "$T" && npm pack --silent canvas-gauges@2.1.7 | tail -n 1)
    tar -xzf "$T/$tgz" -C "$T/assets" --strip-components=1 package/gauge.min.js
fi

aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    -S src/main/res "${res[@]}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=th.go.solvetec.psychiatric
EOF
