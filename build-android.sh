#!/usr/bin/env bash
# Puts the androidx AARs' classes on the class paths, links the app's resources and manifest with
# aapt (the library R classes too) and points Robolectric at the result. Called by Maven (initialize).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# Each AAR's classes.jar and libs/*.jar, META-INF/*.kotlin_module kept.
for scope in main test; do
  out=$target/aar-classes/$scope
  mkdir -p "$out" "$target/aar-stamps/$scope"
  for aar in "$target"/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -f "$target/aars/main/$name.aar" ] && continue
    stamp=$target/aar-stamps/$scope/$name
    [ -f "$stamp" ] && continue
    tmp=$(mktemp -d)
    unzip -qo "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # Resources, patched for aapt v1 against the older framework-res.
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
      res=$target/aar-res/$name
      rm -rf "$res"; mkdir -p "$res"
      cp -r "$tmp/res" "$res/res"
      find "$res/res" -name '*.xml' -exec sed -i -E \
        -e '/<attr name="android:lStar"\/>/d' \
        -e 's/ android:lStar="[^"]*"//g' \
        -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' {} +
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$res/package"
    fi
    rm -rf "$tmp"
    touch "$stamp"
  done
done

# R.java for the app and every library package, and the resources APK with the assets.
gen=$target/generated-sources/aapt
mkdir -p "$gen"
args=()
packages=()
for res in "$target"/aar-res/*/; do
  args+=(-S "$res/res")
  packages+=("$(cat "$res/package")")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" \
  -A "$base/src/main/assets" -0 json -0 mp3 -0 jpg -0 png -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

# Robolectric reads this from the test class path.
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tordavex.app
PROPS
