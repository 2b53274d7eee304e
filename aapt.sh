#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aars: unpacks each AAR, puts
# its classes.jar into target/classes, links the app's and the AARs' resources with Debian's aapt2
# into R.java and a resource APK, and tells Robolectric where they are.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/res && mkdir -p $t/aar $t/res $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
links=() extra=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        aapt2 compile --dir "$d/res" -o "$d/res.zip"
        links+=(-R "$d/res.zip")
    fi
    if [ -f "$d/R.txt" ]; then
        extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${links[@]}" -R $t/res/app.zip \
    --extra-packages "$(IFS=:; echo "${extra[*]}")" --java $t/generated-sources/r -o $t/res/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/res/resources.ap_
android_custom_package=com.renvovik.ukuleletuner
PROPS
