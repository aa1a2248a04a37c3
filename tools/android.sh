#!/usr/bin/env bash
# Unpacks the AARs copied by Maven into target/libs/{main,test} and builds R + resources.ap_ with aapt.
set -euo pipefail
base=$1 t=$2 fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $fw ] || { echo "missing aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }
unpack() { # libs-dir classes-dir
  mkdir -p "$2" "$t/aar"
  for f in "$1"/*; do
    n=$(basename "${f%.*}"); d=$t/aar/$n
    case $f in
      *.jar) unzip -qo "$f" -d "$2" ;;
      *.aar) rm -rf "$d"; unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
        if [ -d "$d/res" ]; then find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*")[^>]*/>#<item type="id" name=\1/>#g' {} +; fi ;;
    esac
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
if [ ! "$t/aar/.done" -nt "$base/pom.xml" ]; then
  unpack "$t/libs/main" "$t/classes"
  unpack "$t/libs/test" "$t/test-classes"
  touch "$t/aar/.done"
fi
res=(-S "$base/src/main/res") pkgs=()
for d in "$t"/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
l=$t/lstar; mkdir -p $l/res/values
echo '<manifest package="android"/>' > $l/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064a"/></resources>' > $l/res/values/attrs.xml
aapt package -f -x -M $l/AndroidManifest.xml -S $l/res -F $l/lstar.apk
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
if ! aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I $fw -I $l/lstar.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>"$t/aapt.log"; then
  grep -v '^ResourceType W' "$t/aapt.log" >&2; exit 1
fi
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ai.evvivio.app\n' \
  "$base/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
