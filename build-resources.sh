#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs were copied to target/aar/{main,test}.
# Puts the AARs' classes on the class paths and builds the resource table with Debian's aapt
# (aapt1), which also writes the libraries' R classes. The app's own R.java stays hand-written.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/aar-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/aar-res" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

packages=()
res_dirs=()
for scope in main test; do
    out="$T/classes"
    [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$T/aar-x/$name"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        rm -f "$out/META-INF/MANIFEST.MF"
        [ "$scope" = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        if [ -d "$dir/res" ]; then
            # aapt1 reads neither aapt2's <id name="x"/> nor the android:lStar attribute.
            cp -r "$dir/res" "$T/aar-res/$name"
            find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/android:lStar/d' {} +
            res_dirs+=(-S "$T/aar-res/$name")
        fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" \
    -J "$T/generated-sources/aapt" -F "$T/manager.ap_"
# The hand-written R.java is the app's R.
rm "$T/generated-sources/aapt/ir/lanbefen/manager/R.java"
# androidx.core reads ColorStateListItem_android_lStar, which was dropped above.
sed -i -E 's/(public static int ColorStateListItem_lStar)( *= *[0-9]+;)/\1\2 public static int ColorStateListItem_android_lStar\2/' \
    "$T/generated-sources/aapt/androidx/core/R.java"

# Robolectric's binary resources: the merged manifest, the resource table and the app's package.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/manager.ap_
android_custom_package=ir.lanbefen.manager
EOF
