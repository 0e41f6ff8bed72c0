#!/usr/bin/env bash
# Unzips each AAR that Maven copied to target/aar, puts its classes into target/classes and
# makes R (app and libraries) and the resource APK with Debian's aapt.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/android"
res=()
pkgs=()
for aar in $(find "$t/aar" -name '*.aar' | sort); do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
  case "$aar" in */androidx/test/*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_"
# The tests' own server certificate (self-signed; the tests' JVM trusts it).
[ -f "$t/test-tls.p12" ] || keytool -genkeypair -keystore "$t/test-tls.p12" -storetype PKCS12 -storepass changeit \
  -keypass changeit -alias local -keyalg RSA -dname CN=api.example -validity 3650 \
  -ext SAN=dns:api.example,dns:service.example,dns:app.example,dns:portal.example >/dev/null 2>&1
