#!/usr/bin/env bash
# Makes R and the resources apk with Debian's aapt: unpacks each AAR that Maven copied into
# target/aar, puts its classes into target/classes, and packs the app's resources over the AARs'.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/generated-test-resources/com/android/tools"
res=()
pkgs=
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*' 2>&1 | grep -v 'caution: excluded' || true; }
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J "$t/generated-sources/r" -F "$t/resources.apk"
base=$(cd "$t" && pwd)
cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$base/resources.apk
android_custom_package=com.foooot.en.direct
PROPS
rm -rf "$t/aar" "$t/aar-x"
