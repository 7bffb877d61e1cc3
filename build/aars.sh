#!/bin/bash
# Maven puts no AAR on a class path: expand each AAR's classes.jar (main ones into target/classes,
# test-only ones into target/test-classes), then let Debian's aapt make R and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
t=target; res=(); pkgs=()
mkdir -p $t/classes $t/test-classes $t/gen $t/aar/x
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar/x/$name; out=$t/test-classes
  [ -e $t/aar/main/$name.aar ] && out=$t/classes
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
  if [ $out = $t/classes ] && [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/gen -F $t/resources.ap_
