#!/usr/bin/env bash
# Packar upp AAR-beroendena och kompilerar src/main/res med deras resurser (Debians aapt).
set -eu
cd "$(dirname "$0")/target"
S=() P=()
for f in aar/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || { unzip -qo "$f" -d "$d" && unzip -qo "$d/classes.jar" -d classes; }
  if [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J generated-sources/r \
  --custom-package "${P[0]}" --extra-packages "$(IFS=:; echo "${P[*]:1}")"
