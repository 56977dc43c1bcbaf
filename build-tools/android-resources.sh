#!/usr/bin/env bash
# Puts the classes of the unpacked AARs on the class path, links the app's and the AARs'
# resources with aapt (R classes and the resource apk) and tells Robolectric where they are.
set -euo pipefail
base=$1
target=$base/target
aars=$target/aars
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=
for file in "$aars"/*.aar; do
  aar=${file%.aar}/
  [ "$file" -nt "$aar" ] && rm -rf "$aar" && unzip -qo "$file" -d "$aar"
done
for aar in "$aars"/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  for jar in "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  if [ -s "$aar/R.txt" ]; then
    packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bellelin.poker
PROPS
