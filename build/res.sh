#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar*, links the app's and their resources with
# aapt into target/app.ap_ and writes the R classes; Robolectric reads the .ap_.
set -euo pipefail
T=target
rm -rf $T/aar-x $T/test-extra $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-extra/com/android/tools $T/generated-sources/r
args=() pkgs=()
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Robolectric's own AARs go on the test class path only
for f in $T/aar-test/*.aar; do
  [ -e "$T/aar/$(basename "$f")" ] && continue
  d=$T/aar-x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-extra
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/app.ap_
echo "android_resource_apk=$PWD/$T/app.ap_" > $T/test-extra/com/android/tools/test_config.properties
