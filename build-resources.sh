#!/bin/sh
# Unpacks the aar libraries (their classes go beside the app's) and makes R and the compiled
# resources with aapt: build-resources.sh <target dir> <R source dir>
set -e
target=$1
rdir=$2
base=$(dirname "$0")
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$rdir"

# unpack <aar> <classes dir>: unzips the aar beside itself and its classes into the classes dir
unpack() {
    dir="${1%.aar}"
    rm -rf "$dir"
    unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$2"
    fi
}

res=""
packages=""
for aar in "$target"/aar/*.aar; do
    unpack "$aar" "$target/classes"
    dir="${aar%.aar}"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="${packages:+$packages:}$package"
    fi
done

for aar in "$target"/test-aar/*.aar; do
    unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -J "$rdir" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    --extra-packages "$packages" -I "$framework" -F "$target/resources.apk"
