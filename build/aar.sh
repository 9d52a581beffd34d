#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes,
# their res/ go through aapt together with the app's res/ (R classes in target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
manifest=src/main/AndroidManifest.xml
pkg() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }

mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res=(-S src/main/res)
extra=()
for aar in target/aar/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); extra+=("$(pkg "$dir/AndroidManifest.xml")"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M "$manifest" "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${extra[*]}")"

cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$top/$manifest
android_resource_apk=$top/target/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=$(pkg "$manifest")
END
