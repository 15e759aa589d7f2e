#!/usr/bin/env bash
# Called by pom.xml before compiling: unpacks the AARs that Maven copied to target/aar*, puts
# their classes on the class path and links all resources with Debian's aapt into
# target/resources.ap_ and target/generated-sources/r (the app keeps its own R.java).
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar target/aar-test/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  out=target/classes
  [[ $aar == target/aar-test/* ]] && out=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [[ $out == target/classes && -d $dir/res ]]; then
    # aapt rejects the <id name="…"/> shorthand.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I target/framework.jar --extra-packages "$pkgs" \
  -J target/generated-sources/r -F target/resources.ap_ -A "$cap/assets"
rm target/generated-sources/r/com/jaldalia/vipconvoy/R.java
