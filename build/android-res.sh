#!/usr/bin/env bash
# Android side of the Maven build: puts the classes of the unpacked AndroidX/Material AARs on the
# class path, compiles the app's and the AARs' resources with Debian's aapt into R and the resource
# apk, and tells Robolectric where that apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for file in "$target"/aar/*.aar; do
    aar="${file%.aar}"
    if [ ! -d "$aar" ]; then
        unzip -o -q "$file" -d "$aar"
        [ -f "$aar/classes.jar" ] && unzip -o -q "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_custom_package=com.cyvaren.nfc.configurator
PROPS

# nothing to do when the resource apk is newer than every resource
if [ -f "$target/app.ap_" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$target/app.ap_")" ]; then
    exit 0
fi
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/app.ap_"
