#!/bin/sh
set -e
T=$PWD/target C=$PWD/target/classes
rm -rf "$T/r" && mkdir -p "$C" "$T/r" "$T/test-classes/com/android/tools"
S= P=
for f in "$T"/aars/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$C"; done
  v=$d/res/values/values.xml
  [ -f "$v" ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g; /name="android:lStar"/d' "$v"
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" --extra-packages "${P#:}" -F "$T/resources.ap_"
rm "$T/r/net/zenmelor/order/R.java"
sed -i '/int ColorStateListItem_lStar = /a public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;' "$T/r/androidx/core/R.java"
javac -nowarn -encoding UTF-8 -d "$C" $(find "$T/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.zenmelor.order\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
