#!/usr/bin/env bash
# Explodes the .aar dependencies that copy-dependencies put in target/aars (their classes into
# target/classes, test-only ones into target/test-classes) and runs Debian's aapt: com/R.java, the
# aars' own R classes, and the compiled resource package that Robolectric loads.
# Usage: aapt-resources.sh <target dir> <project dir> <framework-res.apk>
set -euo pipefail
target=$1 base=$2 framework=$3
exploded=$target/aar-exploded gen=$target/generated-sources/r
rm -rf "$exploded" "$gen"
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes"
res_dirs=() packages=()
explode() { # aar, folder its classes go to
  local dir=$exploded/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not take the <id name="x"/> shorthand
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$target"/aars/main/*.aar; do explode "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || explode "$aar" "$target/test-classes"
done
# Robolectric wants an application id with a dot; the source manifest keeps package="com".
sed 's/package="com"/package="com.app"/' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_dirs[@]}" -A "$base/src/main/assets" -J "$gen" \
  -F "$target/resources.ap_" --custom-package com --extra-packages "$(IFS=:; echo "${packages[*]}")"
