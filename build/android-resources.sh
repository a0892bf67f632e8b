#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied under target/aars, puts their
# classes in one folder for the class paths, and has Debian's aapt make R for the app and for each
# library, with the resource package and test_config.properties that Robolectric reads.
set -euo pipefail
base=$1 target=$2
gen=$target/generated-sources/r
rm -rf "$target/aar" "$target/aar-classes" "$target/aar-test-classes" "$target/assets" "$gen"
mkdir -p "$target/aar" "$target/aar-classes" "$target/aar-test-classes" "$target/assets" "$gen"
res=() pkgs=()
unpack() { # aar, folder for its classes
  local d=$target/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x '*.kotlin_module'; fi
  done
  aar_dir=$d
}
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/aar-classes"
  if [ -d "$aar_dir/res" ]; then res+=(-S "$aar_dir/res"); fi
  if [ -d "$aar_dir/assets" ]; then cp -r "$aar_dir/assets/." "$target/assets/"; fi
  if [ -s "$aar_dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$aar_dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/aar-test-classes"; done
# AMap's jar carries the assets its MapView reads
for jar in "$target"/aars/jars/*.jar; do unzip -qo "$jar" 'assets/*' -d "$target" || true; done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --custom-package com.alneno.client \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -S "$base/src/main/res" "${res[@]}" -A "$target/assets"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alneno.client
PROPS
