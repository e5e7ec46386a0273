#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes into target/classes, resources
# beside them), then compiles the app's res/ with every AAR's res/ through Debian's aapt into
# R.java (target/generated-sources/r) and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r
sargs=() packages=()
for dir in $T/aar/*/; do
  dir=${dir%/}
  aar=$(ls "$dir"/*.aar 2>/dev/null | head -1) || true
  [ -n "$aar" ] || continue
  if [ ! -f "$dir/.unpacked" ]; then
    unzip -o -q "$aar" -d "$dir"
    [ -d "$dir/res" ] && python3 build/fix-aar-values.py "$dir/res"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -o -q "$jar" -d $T/classes -x 'META-INF/*'
      # Kotlin finds top-level functions (viewModelScope, preferencesDataStore) through these.
      [ -f "$jar" ] && { unzip -o -q "$jar" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true; }
    done
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then sargs+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${sargs[@]}" \
  --extra-packages "$extra" -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/resources.ap_
python3 build/add-lstar.py $T/generated-sources/r
