#!/usr/bin/env bash
# Fait pour Maven ce qu'Android Gradle ferait : déballe chaque AAR de target/aar (ses classes
# vont dans target/classes, ses ressources à aapt), puis compile avec aapt les ressources de
# l'application et des bibliothèques en target/ressources.apk, que lit Robolectric, et écrit
# les classes R des bibliothèques. Celle de l'application, R.java, est déjà dans les sources.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar-deballes target/generated-sources/r
mkdir -p target/classes target/generated-sources/r
ressources=(-S src/main/res)
paquets=()
for aar in target/aar/*.aar; do
    dossier=target/aar-deballes/$(basename "$aar" .aar)
    mkdir -p "$dossier"
    unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml R.txt -d "$dossier" >/dev/null 2>&1 || true
    unzip -q -o "$dossier/classes.jar" -d target/classes
    if [ -d "$dossier/res" ]; then
        ressources+=(-S "$dossier/res")
    fi
    if [ -s "$dossier/R.txt" ]; then
        paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml")")
    fi
done
supplementaires=$(IFS=:; echo "${paquets[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${ressources[@]}" \
    -J target/generated-sources/r \
    --custom-package "${paquets[0]}" --extra-packages "$supplementaires" \
    -F target/ressources.apk
