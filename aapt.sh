#!/usr/bin/env bash
# Risorse per Robolectric, chiamato da Maven in generate-sources:
# scompatta gli aar (classi in target/classes), compila le risorse con aapt in target/risorse.ap_,
# scrive gli R delle librerie in target/r e la configurazione che Robolectric legge.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
risorse=(-S src/main/res)
pacchetti=()
rm -rf "$t/r"
mkdir -p "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
for aar in "$t"/aar/*.aar; do
   cartella=${aar%.aar}
   rm -rf "$cartella" && unzip -qo "$aar" -d "$cartella"
   [ -f "$cartella/classes.jar" ] && unzip -qo "$cartella/classes.jar" -d "$t/classes"
   [ -d "$cartella/res" ] && risorse+=(-S "$cartella/res")
   pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$cartella/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${risorse[@]}" -A src/main/assets \
   -I /usr/share/android-framework-res/framework-res.apk -F "$t/risorse.ap_" -J "$t/r" \
   --extra-packages "$(printf '%s\n' "${pacchetti[@]}" | sort -u | paste -sd:)"
# R.java dell'app resta quello in src/main/java
rm "$t/r/it/dortalin/nasosantemp/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<FINE
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/risorse.ap_
android_custom_package=it.dortalin.nasosantemp
FINE
