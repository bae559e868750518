#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (Maven puts no AAR on a class path) and
# builds R and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar, $2 class output dir
    local dir="$target/aars/unpacked/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -rf "$2/META-INF"
}

res_dirs=()
packages=()
# Libraries that depend on others come first, so their resources win over the ones they use.
for aar in $(ls "$target"/aars/main/*.aar | awk '
    /material-sheet-fab/ {print 0, $0; next} /arcanimator/ {print 1, $0; next}
    /support.design/ {print 2, $0; next} /recyclerview-v7/ {print 3, $0; next}
    /appcompat-v7/ {print 4, $0; next} {print 5, $0}' | sort -k1,1n -s | cut -d' ' -f2); do
    unpack "$aar" "$target/classes"
    dir="$target/aars/unpacked/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
for aar in "$target"/aars/test/*.aar; do
    [ -e "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    "${res_dirs[@]}" -I "$framework" -J "$target/generated-sources/r" \
    --custom-package com.lanvodor.modbustestapp \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
