#!/bin/bash
# Run by Maven: unpacks the AARs and builds the resources for Robolectric.
set -e
cd target
mkdir -p r test-classes/com/android/tools
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d; unzip -q $a -d $d; unzip -qo $d/classes.jar -d classes
  # aapt 1 takes an id only as an item.
  sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml 2>/dev/null || true
  [ -d $d/res ] && res="$res -S $d/res"
  [ -s $d/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J r \
  --custom-package androidx.appcompat --extra-packages ${pkgs#:}
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s/../src/main/AndroidManifest.xml\nandroid_resource_apk=%s/app.ap_\nandroid_custom_package=pt.jalleren.mtmauto\n' \
  $PWD $PWD > test-classes/com/android/tools/test_config.properties
