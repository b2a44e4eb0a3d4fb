#!/usr/bin/env bash
# Links src/main/res with the libraries' res/ (unpacked by tools/libs.py): writes R.java for the app
# and for each library package, and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
rm -rf "$out" && mkdir -p "$out" target/res
args=() pkgs=()
for d in target/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out" -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/res/resources.ap_
# android:lStar (API 31) is unknown to aapt's API 29 framework: androidx.core reads it through app:lStar's index
find "$out" -name R.java -exec sed -i 's/int ColorStateListItem_lStar = \([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar = \1;/' {} +
# What Robolectric reads to load the app's manifest and resources (binary mode)
mkdir -p target/test-config/com/android/tools
cat > target/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/res/resources.ap_
android_custom_package=vn.tormerel.app
PROPS
