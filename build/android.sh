#!/usr/bin/env bash
# Android part of the Maven build (called by antrun in generate-sources, argument: target dir).
# Maven puts no AAR on a class path and has no R classes for them, so this script:
#  1. extracts each AAR's classes.jar, libs/*.jar, res/, R.txt and AndroidManifest.xml,
#     unzipping the jars into target/classes (test AARs into target/test-classes);
#  2. runs Debian's aapt on the app's resources and those of every AAR with a non-empty R.txt,
#     giving the R sources (target/generated-sources/r) and target/resources.ap_;
#  3. writes com/android/tools/test_config.properties, through which Robolectric finds the app.
set -euo pipefail
target=$(realpath "$1")
top=$(pwd)
work="$target/aar/x"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

extract() { # $1 = aar file, $2 = class output dir
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir="$work/$name"
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true)
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  rm -f "$out/module-info.class"
  if [ -d "$dir/res" ]; then
    # older aapt: <id name="x"/> is written <item name="x" type="id"/>, and API 31's android:lStar,
    # absent from the framework-res it reads, becomes a local attribute.
    { grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | while read -r f; do
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g; s#android:lStar#android_lStar#g' "$f"
    done
    if grep -rq 'android_lStar' "$dir/res"; then
      mkdir -p "$dir/res/values"
      echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$dir/res/values/lstar.xml"
    fi
  fi
  return 0
}

for aar in "$target"/aar/main/*/*.aar; do extract "$aar" "$target/classes"; done
main_names=$(ls "$target"/aar/main/*/*.aar | xargs -n1 basename)
for aar in "$target"/aar/test/*/*.aar; do
  echo "$main_names" | grep -qx "$(basename "$aar")" || extract "$aar" "$target/test-classes"
done

res_args=() packages=()
for aar in "$target"/aar/main/*/*.aar; do
  dir="$work/$(basename "$aar" .aar)"
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=; [ -d "$top/src/main/assets" ] && assets="$top/src/main/assets"
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$top/src/main/res" "${res_args[@]}" ${assets:+-A "$assets"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
# the app's own R is the committed src/main/java/io/selvifen/scrollit/R.java
rm -f "$target/generated-sources/r/io/selvifen/scrollit/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=io.selvifen.scrollit
PROPS
