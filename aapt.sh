#!/bin/sh
# Run by Maven (generate-sources), after dependency:copy-dependencies has put every AAR into target/aar:
# 1. unpacks each AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/aar-classes
# 2. aapt compiles src/main/res + every AAR's res/ into target/resources.ap_ and writes R.java for the
#    app package and for every AAR package (target/generated-sources/r)
# 3. renames the android.support references in SmartRefreshLayout's classes to AndroidX (tools/Jetify.java;
#    its one argument is ASM's class path)
# 4. writes Robolectric's build-system config (binary resources) onto the test class path
set -e
T=$PWD/target; res=; pkgs=
mkdir -p $T/aar-classes $T/generated-sources/r $T/test-classes/com/android/tools
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -q -o $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -q -o $j -d $T/aar-classes; fi; done
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd: -) \
  -J $T/generated-sources/r -F $T/resources.ap_
java -cp "$1" tools/Jetify.java $T/aar-classes/com/scwang
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.symetro.passenger
P
