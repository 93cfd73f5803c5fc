#!/usr/bin/env bash
# Called by pom.xml (antrun, generate-sources): unzips the AARs' classes onto the class paths and
# makes R and the resource package with Debian's aapt, then tells Robolectric where they are.
# Arguments: framework-res.apk, compile AAR folder, test AAR folder, R source folder, target folder.
set -e
framework=$1; aars=$2; testaars=$3; rdir=$4; target=$5

unpack() {
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" != "$aars" ] && [ -e "$aars/$(basename "$aar")" ] && continue
        d=$1/x/$(basename "$aar" .aar)
        mkdir -p "$d" "$2"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
    done
    return 0
}
unpack "$aars" "$target/classes"
unpack "$testaars" "$target/test-classes"

res=()
packages=()
for d in "$aars"/x/*; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$rdir" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.sybelor.rapid\n' \
    "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
