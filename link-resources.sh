#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copies the AARs to target/aars: links the app's and the AARs'
# resources with Debian's aapt into target/resources.ap_ with the library R classes, puts each AAR's
# classes.jar on the class path (target/classes), and tells Robolectric where the apk and manifest are.
set -eu
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/classes"
    [ ! -d "$d/res" ] || res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.* package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# This aapt takes no <id name="…"/> in values.
sed -i 's/<id name=/<item type="id" name=/' "$t"/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# The committed R.java stays the app's R.
rm "$t/generated-sources/aapt/tellalio/me/roguesoul2/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"
