#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied into target/, links
# the app's and the libraries' resources with Debian's aapt into one resource APK and their R
# classes, merges the assets, tells Robolectric where they are, and makes the analytics stand-in's
# self-signed certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  classes="$T/classes"
  case "$aar" in "$T"/test-aars/*) classes="$T/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # Debian's aapt knows the framework's attributes up to API 29.
    rm -rf "$dir"/res/values-v3[0-9]*
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
# What `cap sync` adds to the web assets: Cordova's script and its plugin list, empty here.
cp node_modules/@capacitor/core/cordova.js "$T/assets/public/"
echo "cordova.define('cordova/plugin_list', function(require, exports, module) { module.exports = []; });" \
  > "$T/assets/public/cordova_plugins.js"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$packages"
# The project's own R.java keeps its numbers; res/values/public.xml gives aapt the same ones.
rm "$T/generated-sources/r/cn/garteto/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=cn.garteto.app
PROPS

if [ ! -f "$T/stub-truststore.p12" ]; then
  keytool -genkeypair -alias analytics -keyalg RSA -validity 3650 -dname CN=analytics-host.example \
    -ext san=dns:analytics-host.example -keystore "$T/stub-keystore.p12" -storepass changeit
  keytool -exportcert -alias analytics -keystore "$T/stub-keystore.p12" -storepass changeit -file "$T/stub.cer"
  keytool -importcert -noprompt -alias analytics -file "$T/stub.cer" -keystore "$T/stub-truststore.p12" -storepass changeit
fi
