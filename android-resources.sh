#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path (target/classes),
# generates R for the app, its three R packages and every AAR package, and the resource APK
# and test_config.properties through which Robolectric sees the app's resources and manifest.
set -e
cd "$(dirname "$0")"
S=""; P="com.sydabex.anywhere:com.sydabex.common:com.sydabex.vision"
mkdir -p target/classes
for a in target/aar/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then  # an umbrella AAR's classes.jar is empty: unzip says 11
    unzip -q -o "$d/classes.jar" -d target/classes -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$P" -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.sydabex\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
