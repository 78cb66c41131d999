#!/bin/bash
# Build step run by pom.xml (generate-sources): unpacks the AARs Maven copied to target/aars and
# target/test-aars, puts their classes on the class paths, links the app's res/ with theirs through
# Debian's aapt (R for every package) and writes Robolectric's test_config.properties.
set -e
base=$1; target=$2
cd "$target"
unpack() {
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=$1/x/$(basename "$a" .aar); mkdir -p "$d" "$2"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -x "META-INF/*" -d "$2"; fi
    done
  done
}
unpack aars classes
unpack test-aars test-classes
S=(); P=
for d in aars/x/*; do
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then P=$P:$p; fi
done
mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${S[@]}" \
  --extra-packages "${P#:}" -J generated-sources/aapt -F resources.ap_
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=jp.gr.java_conf.dbit.cndplayer\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > test-classes/com/android/tools/test_config.properties
