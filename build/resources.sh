#!/bin/bash
# Unpacks the AAR dependencies that Maven copied into target/aars (classes into target/classes, or
# target/test-classes for test-only ones), then runs aapt over the app's res and every AAR's res:
# R sources for the app and each library, the resource apk, and Robolectric's test_config.properties.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=()
for aar in $t/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    out=$t/test-classes
    [ -f "$t/aars/main/$name.aar" ] && out=$t/classes
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out"
    for lib in "$dir"/libs/*.jar; do
        [ -f "$lib" ] && unzip -qo "$lib" -d "$out"
    done
    [ "$out" = $t/classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

# What aapt 1 can't read in the AARs: <id name=..> items, and constraintlayout's android: attributes
# declared again with a format.
find $t/aar -path '*/res/values*' -name '*.xml' -print0 |
    xargs -0 sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr format="[a-z]*" name="\(android:[A-Za-z]*\)"\/>/<attr name="\1"\/>/g'
# Material layouts use ids that only its own build declared.
mkdir -p $t/aar/ids/values
printf '<resources>%s</resources>\n' "$(for id in $(grep -rhoE '@id/[A-Za-z0-9_]+' $t/aar/*material*/res/layout* | sort -u | cut -d/ -f2); do
    printf '<item type="id" name="%s"/>' "$id"; done)" > $t/aar/ids/values/ids.xml

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -S $t/aar/ids \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.lanvora.deepart
EOF
