#!/usr/bin/env bash
# Run by the build (pom.xml): unpacks the AARs that Maven copied to target/aars, puts their classes
# in target/classes, and makes R for the app and each library package in one aapt run, which also
# packages the resources for Robolectric. $1 is the framework-res.apk to link against.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $(find $t/aars -name '*.aar' | sort); do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*'; fi
  done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  # support-compat's resources are a subset of androidx.core's, whose enums aapt would refuse twice.
  case $(basename "$a") in support-compat-*) ;; *) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
