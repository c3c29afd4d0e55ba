#!/bin/sh
# Run by Maven in initialize: unpacks the AARs that dependency:copy-dependencies put in
# target/dependency (their classes into target/classes), compiles the resources with aapt
# into R.java and target/app.ap_, and tells Robolectric where to find them.
set -e
cd target
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
for aar in dependency/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "aar/$name"
  (cd "aar/$name" && jar xf "../../$aar")
  (cd classes && jar xf "../aar/$name/classes.jar")
done
cd ..
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M src/main/AndroidManifest.xml -S src/main/res -S target/aar/appcompat-v7/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/app.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.ap_
android_custom_package=com.rallarix.hxy
END
