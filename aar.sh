#!/bin/bash
# Unpacks the AARs that the dependency plugin listed: the app's classes into target/classes, each
# res/ in a folder of its own, and the tests' classes into target/test-classes. Then aapt makes R
# and the resource package that Robolectric loads.
set -euo pipefail
target=$1
gen=$2
res=(-S src/main/res)
mkdir -p "$target/classes" "$target/test-classes" "$gen"
for aar in $(tr ':' ' ' < "$target/test-aars.txt"); do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if grep -q "$aar" "$target/aars.txt"; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
        fi
    else
        (cd "$target/test-classes" && jar xf "$dir/classes.jar")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
    --extra-packages androidx.appcompat:androidx.recyclerview
