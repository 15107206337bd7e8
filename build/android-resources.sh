#!/usr/bin/env bash
# Maven runs this in generate-sources, after the AARs are copied to target/aars/{main,test}:
# unpacks each AAR's classes into target/classes (test AARs into target/test-classes), makes R and
# the resource table with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
    dest=$t/classes
    [ "$scope" = test ] && dest=$t/test-classes
    n=0
    while IFS= read -r aar; do
        n=$((n + 1))
        d=$t/aar-unpacked/$scope/$n-$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        if [ -f "$d/classes.jar" ]; then
            unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$dest" || true
        fi
        if [ "$scope" = main ]; then
            if [ -d "$d/res" ]; then
                res_args+=(-S "$d/res")
            fi
            # Each library whose code reads its own R gets one, generated here.
            if [ -s "$d/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done < <(find "$t/aars/$scope" -name '*.aar' 2>/dev/null | sort)
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I "$framework" \
    -J "$t/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
PROPS
