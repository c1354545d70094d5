#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into the class folders) and links the Android resources
# with Debian's aapt into the resource apk that Robolectric loads, plus the libraries' R classes.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
libraries=() packages=()
unpack() {
  local dir="$target/aar-x/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
}
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar-x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then
    # aapt rejects <id name=.../> and android:lStar, which this framework-res lacks.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    libraries+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes"; done
link=(-M src/main/AndroidManifest.xml -S src/main/res "${libraries[@]}" --auto-add-overlay -I "$framework")
aapt package -f "${link[@]}" -A src/main/assets -F "$target/resources.ap_"
aapt package -f -m "${link[@]}" -J "$target/generated-sources/r" --custom-package androidx.core \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
