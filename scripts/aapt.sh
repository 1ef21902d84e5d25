#!/usr/bin/env bash
# Makes R.java (for the app, its libraries' packages and every AAR's package) and the resources apk
# with Debian's aapt, then points Robolectric at them. Run by the Maven build (initialize) after it
# copied the AARs to target/aar-files; unpacks those first (their classes.jar: profile android).
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(pwd)/target
for file in "$out"/aar-files/*.aar; do
    dir="$out/aars/$(basename "$file" .aar)"
    [ -d "$dir" ] || { mkdir -p "$dir" && (cd "$dir" && jar xf "$file"); }
done
res=(-S src/main/res)
packages=com.alletia.sbaseobjects:com.alletia.ajuntamentdebesalu
for aar in "$out"/aars/*/; do
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    -F "$out/resources.ap_" --extra-packages "$packages"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=com.alletia.mobappi
PROPS
