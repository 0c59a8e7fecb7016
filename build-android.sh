#!/usr/bin/env bash
# Run by Maven (phase initialize): unpacks the AARs that dependency:copy-dependencies put in
# target/aars and target/test-aars, puts their classes on the class paths, generates R.java with
# aapt for the app and every library package that has resources, and writes Robolectric's config.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/exploded" "$target/generated-sources/r" \
         "$target/generated-test-resources/com/android/tools"

unpack() { # $1: folder of AARs, $2: where their classes go
    [ -d "$1" ] || return 0
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/exploded/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
        done
        rm -rf "$2/META-INF"
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/exploded/*; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    case "$dir" in *androidx.test*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    "${res_args[@]}" ${extra:+--extra-packages "$extra"}

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jz.shire
EOF
