#!/usr/bin/env bash
# Stand-in for the vendor app store's catalogue (run by the build): one small APK for each package
# of the installer's shipped lists (src/main/res/values/arrays.xml), made by aapt and signed by
# jarsigner with the publisher's key, in OUT/apk/<package>_<versionCode>.apk; the same APKs signed
# with another key in OUT/other/; and the TLS key (OUT/tls.p12) and trust store (OUT/trust.p12) of
# the store stand-in's HTTPS side (stubs/store/StoreServer.java).
# Usage: make-catalogue.sh OUT FRAMEWORK_RES_APK
set -euo pipefail
out=$1 fw=$2
rm -rf "$out" && mkdir -p "$out/apk" "$out/other" "$out/work/assets"
key() { keytool -genkeypair -keystore "$out/$1.p12" -storetype PKCS12 -storepass storepass -alias "$1" \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}"; }
key publisher "Kids Mode publisher"
key other "Someone else"
key tls localhost -ext SAN=dns:localhost,ip:127.0.0.1
keytool -exportcert -keystore "$out/tls.p12" -storepass storepass -alias tls -file "$out/work/tls.cer"
keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass storepass \
    -alias localhost -file "$out/work/tls.cer"
cat > "$out/work/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="store.app">
    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="23" />
    <application />
</manifest>
XML
packages=$(sed -n '/<string-array name="kidsplatform_package_name_list[a-z_]*">/,/<\/string-array>/p' \
    "$(dirname "$0")/../src/main/res/values/arrays.xml" | sed -n 's:.*<item>\(.*\)</item>.*:\1:p' | sort -u)
for pkg in $packages; do
    version=3000; [ "$pkg" = com.sec.android.app.kidshome ] && version=300000000
    # Some content, so that sizes and progress show: 40 KB for each letter of the name.
    head -c $((40960 * ${#pkg})) /dev/zero > "$out/work/assets/content.bin"
    aapt package -f -M "$out/work/AndroidManifest.xml" -A "$out/work/assets" -0 "" -I "$fw" \
        --rename-manifest-package "$pkg" --version-code "$version" -F "$out/work/unsigned.apk"
    for signer in publisher other; do
        dir=apk; [ $signer = other ] && dir=other
        jarsigner -keystore "$out/$signer.p12" -storepass storepass -sigalg SHA256withRSA -digestalg SHA-256 \
            -signedjar "$out/$dir/${pkg}_$version.apk" "$out/work/unsigned.apk" $signer > /dev/null
    done
done
ls -l "$out/apk"
