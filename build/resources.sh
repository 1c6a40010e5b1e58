#!/usr/bin/env bash
# Unzips the AAR dependencies that maven-dependency-plugin copied, merges their classes into one
# folder for the class path, and links the app's res/ and assets with the AARs' res/ through
# Debian's aapt into R.java files and the resources file (.ap_) that Robolectric loads.
# Usage: resources.sh <aar dir> <R source dir> <output .ap_> <framework-res.apk>
set -euo pipefail
aars=$1 rdir=$2 apk=$3 framework=$4
root=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$aars/x" "$aars/classes" "$rdir"
mkdir -p "$aars/x" "$aars/classes" "$rdir"
resargs=() packages=(com.just.agentweb android.support.v4)
for f in "$aars"/files/*.aar; do
  name=$(basename "$f" .aar)
  d="$aars/x/$name"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$aars/classes" -x 'META-INF/*'
  done
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resargs+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${resargs[@]}" -A "$root/src/main/assets" \
  --extra-packages "$extra" -J "$rdir" -F "$apk"
