#!/usr/bin/env bash
# Unzips the AARs and the apklib that Maven copied to target/aar, puts their classes into
# target/classes, and links src/main/res with the libraries' res/ through Debian's aapt into R.
set -e
S=''; P=''
for a in target/aar/*.aar; do
  d=${a%.aar}; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([a-zA-Z0-9_.]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
for a in target/aar/*.apklib; do
  d=${a%.apklib}; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  mkdir -p target/generated-sources/vpi/com/viewpagerindicator
  cp "$d"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java target/generated-sources/vpi/com/viewpagerindicator/
  S="$S -S $d/res"; P="$P:com.viewpagerindicator"
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "${P#:}"
