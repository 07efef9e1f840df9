#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars/<scope>, puts their classes on the class paths
# and links every res/ folder with aapt into R.java and target/resources.ap_.
set -e
cd target
rm -rf aar && mkdir -p aar classes test-classes r
res="" pkgs=""
for f in aars/*/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=classes && [ "${f#aars/test/}" != "$f" ] && out=test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  -A ../src/main/assets -J r --extra-packages "${pkgs#:}" -F resources.ap_
