#!/bin/sh
# Android build steps that Maven has no plugin for here: puts the classes of the AARs (and AndroidX jars)
# that maven-dependency-plugin copied into target/aar/main and target/aar/test on the class paths, and
# makes the R classes and the resource apk with Debian's aapt, then tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out" "$t/aar/unpacked"
  for f in "$t"/aar/$scope/*; do
    case $f in
      *.aar)
        d=$t/aar/unpacked/$(basename "$f" .aar)
        rm -rf "$d"; unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
        # aapt 10 refuses <id name=".."/> and the API 31 attribute android:lStar in library resources
        for v in "$d"/res/values*/*.xml; do
          [ -f "$v" ] && sed -i -e 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' "$v"
        done ;;
      *) unzip -qo "$f" -d "$out" ;;
    esac
  done
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
done
res="" packages=""
for d in "$t"/aar/unpacked/*; do
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  --extra-packages "${packages#:}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.ralnotro
PROPS
