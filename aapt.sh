#!/usr/bin/env bash
# Called by pom.xml: unpacks the AndroidX AARs that Maven copied to target/aar, puts their classes
# into target/classes (those of the test AARs in target/test-aar into target/test-classes), and
# compiles their resources with the app's by Debian's aapt into target/resources.ap_ and
# androidx.*.R. The app's own R stays the hand-written R.java.
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/aapt
rm -rf "$gen" target/aar/*/
mkdir -p "$gen" target/classes target/test-classes
for aar in target/test-aar/*.aar; do
    unzip -q -o -p "$aar" classes.jar > target/test-aar/classes.jar
    unzip -q -o target/test-aar/classes.jar -d target/test-classes -x 'META-INF/*'
done
res=() packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# Debian's aapt takes an id only as <item type="id"/>.
find target/aar -path '*/res/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
rm "$gen/com/evrezo/halwarsingnetchat/R.java"
