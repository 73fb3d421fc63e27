#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  android-prebuild.sh <basedir> <builddir> <framework-res.apk>
# Input: target/aar/main/*.aar (compile/runtime scope) and target/aar/all/*.aar (incl. test scope),
#        both written by maven-dependency-plugin:copy-dependencies in the initialize phase.
# 1. explodes the main AARs into target/aar-exploded/<name>/
# 2. unpacks each main classes.jar (+ libs/*.jar) into target/classes      -> javac/kotlinc/surefire classpath
#    and each test-only AAR's jars into target/test-classes                -> surefire classpath only
# 3. rewrites two aapt2-only idioms in the library resources (see below)
# 4. runs aapt v1: R.java for the app + every library package (-J), and target/resources.ap_ (-F) for Robolectric
set -euo pipefail
base=$1; out=$2; framework=$3
ex=$out/aar-exploded; gen=$out/generated-sources/r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }
# target/classes and target/test-classes are still empty of our own output at generate-sources: wipe them so
# that no class of a previous AAR version survives (javac/kotlinc recompile the module anyway)
rm -rf "$ex" "$gen" "$out/classes" "$out/test-classes"; mkdir -p "$ex" "$gen" "$out/classes" "$out/test-classes"
res=(); pkgs=()
for f in "$out"/aar/all/*.aar; do
  name=$(basename "$f" .aar); d=$ex/$name; mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  if [ -f "$out/aar/main/$name.aar" ]; then dest=$out/classes; else dest=$out/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  [ "$dest" = "$out/classes" ] || continue          # test-only AARs: no resources in the app
  # aapt v1 rejects two aapt2-only idioms found in later AARs (constraintlayout 2.x, lifecycle 2.3+, savedstate 1.1+):
  #   <attr format=".." name="android:x"/> inside a styleable ("Attribute android:x has already been defined")
  #   <id name="x"/> ("Found tag id where item is expected")  -> rewrite both to the aapt v1 spelling
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="android:([A-Za-z_]+)"/<attr name="android:\1"/g' \
      -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' {} +
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -f "$out/classes/META-INF/MANIFEST.MF" "$out/test-classes/META-INF/MANIFEST.MF"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# packages whose R the sources import besides the app and its libraries
pkgs+=(com.firebase.ui.auth com.gauravk.bubblenavigation com.ralnetor.pg.sdk)
stubres=(); [ -d "$base/stubs/res" ] && stubres=(-S "$base/stubs/res")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${stubres[@]}" "${res[@]}" "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" -F "$out/resources.ap_"
echo "android-prebuild: ${#pkgs[@]} library packages: $extra"
