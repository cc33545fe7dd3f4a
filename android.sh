#!/usr/bin/env bash
# Maven runs this in generate-sources: unpacks the AARs that copy-dependencies put in target/aar (target/aar-test
# for test-only ones) onto the class path, then makes R and target/resources.ap_ with Debian's aapt.
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/assets
res="-S src/main/res" pk=""
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  [ -f "$a" ] || continue
  d=$t/aar-x/$(basename "$a" .aar) out=$t/classes
  [[ $a == $t/aar-test/* ]] && out=$t/test-classes
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
    pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "${pk#:}"
