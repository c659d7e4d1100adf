#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the support library AARs on the class path
# (target/classes, test-scope ones in target/test-classes), makes R for the app and every AAR with
# one aapt call, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack AAR into folder, then its classes into classes folder
    mkdir -p "$2"
    unzip -qo "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$3"
    done
    return 0
}

resources=() packages=()
while IFS= read -r aar; do
    folder=$target/aar/unpacked/${aar#"$target"/aar/compile/}
    unpack "$aar" "$folder" "$target/classes"
    [ -d "$folder/res" ] && resources+=(-S "$folder/res")
    packages+=("$(grep -o 'package="[^"]*"' "$folder/AndroidManifest.xml" | cut -d'"' -f2)")
done < <(find "$target/aar/compile" -name '*.aar' | sort)

while IFS= read -r aar; do
    relative=${aar#"$target"/aar/test/}
    [ -f "$target/aar/compile/$relative" ] || unpack "$aar" "$target/aar/unpacked/$relative" "$target/test-classes"
done < <(find "$target/aar/test" -name '*.aar' | sort)

mkdir -p "$target/generated-sources/r" "$target/android" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/android/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=evlaro.bekazon.bekazon
EOF
