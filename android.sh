#!/usr/bin/env bash
# Run by pom.xml after the AARs are copied: unpacks their classes into target/classes, links the
# app's, Capacitor's and the AARs' resources with Debian's aapt, and writes Robolectric's config.
set -eu
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/gen" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/gen" "$t/assets" "$t/test-classes/com/android/tools"
res=() pkgs=com.getcapacitor.android
for f in "$t"/deps/*; do
  n=$(basename "$f"); d=$t/aar/${n%.*}
  case $n in *.jar) unzip -qo "$f" -d "$t/classes"; continue;; esac
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # What aapt 10 and the API 29 framework reject in these AARs.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' -e '/name="android:windowSplashScreen/,/<\/item>/d' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
  fi
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
rm -f "$t/classes/module-info.class"
cp -r "$cap"/assets/. src/main/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$cap/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -A "$t/assets" \
  -J "$t/gen" -F "$t/resources.ap_" --extra-packages "$pkgs"
rm "$t/gen/com/belbetro/app/R.java" # R.java in src/main/java is the app's own
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.belbetro.app
END
