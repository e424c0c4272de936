#!/usr/bin/env bash
# Build step run by the pom (generate-sources): puts the classes of every AAR dependency on the
# class path (unpacked into target/classes) and makes R.java and the resources apk with Debian's
# aapt from src/main/res plus every AAR's res/, for the app and each library package.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/android"
# Debian's aapt knows no navigation/ resource type: the app's resources are staged with the
# navigation graphs as xml/ resources, and R gets a navigation class naming the same ids.
res="$t/android/res"
rm -rf "$res" && mkdir -p "$res" && cp -r "$root/src/main/res/." "$res/"
navs=()
if [ -d "$res/navigation" ]; then
  mkdir -p "$res/xml"
  for n in "$res"/navigation/*.xml; do navs+=("$(basename "$n" .xml)"); mv "$n" "$res/xml/"; done
  rmdir "$res/navigation"
fi
res_args=(-S "$res")
pkgs=()
for f in "$t"/aar-files/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    # Debian's aapt reads ids only in the <item type="id"> form
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done; fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/android/resources.apk"
app_r="$t/generated-sources/r/com/esri/responder/tennineone/R.java"
if [ ${#navs[@]} -gt 0 ]; then
  fields=""
  for n in "${navs[@]}"; do
    id=$(sed -n '/public static final class xml {/,/}/s/.* int '"$n"'=\(0x[0-9a-f]*\);/\1/p' "$app_r")
    fields="$fields        public static final int $n=$id;\n"
  done
  # the last line of R.java closes the class R
  sed -i '$d' "$app_r"
  printf '    public static final class navigation {\n%b    }\n}\n' "$fields" >> "$app_r"
fi
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/android/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.esri.responder.tennineone
PROPS
