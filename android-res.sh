#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run at generate-sources (argument: the build
# directory): each unpacked AAR's classes go on the class path, Debian's aapt builds R for the app
# and every library package plus a resources apk with the assets, and
# com/android/tools/test_config.properties tells Robolectric where they are.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res_args=(-S "$root/src/main/res")
pkgs=()
for a in "$out"/aar/*.aar; do
  name=$(basename "$a" .aar)
  d=$out/aar/$name
  dest=$out/classes
  case $name in monitor-*) dest=$out/test-classes ;; esac
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d "$dest" -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
      # Debian's aapt (v1) reads neither <id name/>, a format on an android: attr, nor "@id/" to
      # an id that no values file declares.
      find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e \
        's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ "$dest" = "$out/classes" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# cordova.js comes from the npm package of the Cordova version the app builds on
cache=${XDG_CACHE_HOME:-$HOME/.cache}/cordova-android-10.1.1
if [ ! -f "$cache/cordova.js" ]; then
  mkdir -p "$cache"
  (cd "$cache" && npm pack cordova-android@10.1.1 --silent >/dev/null \
    && tar xzf cordova-android-10.1.1.tgz package/templates/project/assets/www/cordova.js \
    && mv package/templates/project/assets/www/cordova.js . && rm -rf package ./*.tgz)
fi
assets=$out/assets
rm -rf "$assets" && mkdir -p "$assets/www"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$assets/"
cp "$cache/cordova.js" "$assets/www/"

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$assets" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.quavomex.brid.windows
PROPS
