#!/bin/sh
# Test data for the update server stand-in: builds an update archive of com.dalmetia.app with
# Debian's aapt, signs it (v1 only) with apksigner, writes the server's latest.json beside it and
# prints the arguments of the matching install call as JSON.
# Usage: stubs/make-update.sh FOLDER VERSION_NAME VERSION_CODE [KEYSTORE, default target/release-key.p12]
set -e
dir=$1/downloads/android
name=$2
code=$3
apk=$dir/Example-Android-$name-$code.apk
url=https://updates.example/downloads/android/Example-Android-$name-$code.apk
mkdir -p "$dir"
work=$(mktemp -d)
cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.dalmetia.app"
    android:versionCode="$code" android:versionName="$name"><uses-sdk android:minSdkVersion="24"/></manifest>
XML
aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/unsigned.apk"
apksigner sign --ks "${4:-target/release-key.p12}" --ks-pass pass:changeit --min-sdk-version 24 \
    --v1-signing-enabled true --v2-signing-enabled false --v3-signing-enabled false --v4-signing-enabled false \
    --out "$apk" "$work/unsigned.apk"
rm -r "$work"
bytes=$(stat -c %s "$apk")
sha256=$(sha256sum "$apk" | cut -d ' ' -f 1)
printf '{"packageName":"com.dalmetia.app","apkUrl":"%s","versionName":"%s","versionCode":%s,"bytes":%s,"sha256":"%s"}\n' \
    "$url" "$name" "$code" "$bytes" "$sha256" > "$dir/latest.json"
printf '{"apkUrl":"%s","versionCode":%s,"bytes":%s,"sha256":"%s"}\n' "$url" "$code" "$bytes" "$sha256"
