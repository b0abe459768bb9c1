#!/bin/bash
# Runs in generate-sources, after dependency:copy-dependencies copied every AAR into target/aar/.
# 1) unzips each AAR and puts its classes.jar (+ libs/*.jar) into target/classes;
# 2) links app + Capacitor + AAR res with Debian's aapt (v1) against Debian's framework-res.apk into
#    target/android/resources.ap_, with R.java for Capacitor and every library package that has resources
#    in target/generated-sources/r (the committed ir.renvonor.app.R and androidx.viewpager.R are kept);
# 3) merges assets; 4) writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S "$PWD/src/main/res" -S "$CAP/res")
pkgs=com.getcapacitor.android
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> ("Found tag id where item is expected")
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # framework-res.apk (API 29) has no android:lStar (API 31); an own attr keeps core's R field name
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$d/res")
  fi
  # libraries with resources (non-empty R.txt) need an R class in their own package
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ "$p" != androidx.viewpager ]; then pkgs+=:$p; fi
done
rm -rf "$T/android/assets" && mkdir -p "$T/android/assets"
cp -r "$PWD/src/main/assets/." "$CAP/assets/." "$T/android/assets/"
aapt package -f -m --auto-add-overlay -M "$PWD/src/main/AndroidManifest.xml" "${res[@]}" -A "$T/android/assets" \
  -I "$FRAMEWORK" -F "$T/android/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$pkgs"
rm -f "$T/generated-sources/r/ir/renvonor/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/android/assets
android_custom_package=ir.renvonor.app
PROPS
