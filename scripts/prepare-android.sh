#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for: fetches @capacitor/android's sources
# with npm, puts the AARs' classes on the class path, makes the R classes and the resource APK
# with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
base=$1
target=$base/target
out=$target/android
cap=$target/capacitor/package/capacitor/src/main

if [ ! -d "$cap" ]; then
    mkdir -p "$target/capacitor"
    (cd "$target/capacitor" && npm pack --silent @capacitor/android@6.2.2 >/dev/null && tar xzf capacitor-android-6.2.2.tgz)
fi

rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_dirs=(-S "$base/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
    done
    if [ -d "$dir/res" ]; then
        # aapt2-only forms that Debian's aapt does not read
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
        res_dirs+=(-S "$dir/res")
        packages=$packages:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
rm -rf "$target/classes/META-INF"

# The app's manifest: the host's, with the plugins' permissions and components
awk -v plugin="$base/src/main/AndroidManifest.xml" '
    /<application/ {
        while ((getline line < plugin) > 0) {
            if (line ~ /<uses-permission/) print line
            else if (line ~ /<\/application>/) inside = 0
            else if (inside) body = body line "\n"
            else if (line ~ /<application/) inside = 1
        }
        print; printf "%s", body; next
    }
    { print }' "$base/src/host/AndroidManifest.xml" > "$out/AndroidManifest.xml"

cp -r "$base/src/main/assets/." "$cap/assets/." "$base/src/host/assets/." "$out/assets/"

aapt package -f --auto-add-overlay --no-version-vectors -M "$out/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res_dirs[@]}" -A "$out/assets" \
    -m -J "$target/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"

core_r=$target/generated-sources/r/androidx/core/R.java
lstar=$(sed -n -E 's/.*int ColorStateListItem_lStar = ([0-9]+);.*/\1/p' "$core_r")
sed -i "s/public static final int ColorStateListItem_lStar = /public static final int ColorStateListItem_android_lStar = $lstar;\n        &/" "$core_r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=net.melbetro.plugin.emapush
PROPS
