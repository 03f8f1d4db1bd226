#!/bin/sh
# Makes OUTDIR/standin.pem (self-signed certificate + key for the stand-in server's HTTPS) and
# OUTDIR/truststore.jks (password changeit) holding that certificate, for the test JVM.
# Usage: make-cert.sh OUTDIR   (does nothing when both files exist)
set -eu
out=${1:?usage: make-cert.sh OUTDIR}
mkdir -p "$out"
[ -f "$out/standin.pem" ] && [ -f "$out/truststore.jks" ] && exit 0
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=tours.example" \
  -addext "subjectAltName=DNS:tours.example,DNS:media.example,DNS:api.example,DNS:graph.facebook.com,IP:127.0.0.1" \
  -addext "basicConstraints=critical,CA:TRUE" \
  -keyout "$tmp/key.pem" -out "$tmp/cert.pem" 2>/dev/null
rm -f "$out/truststore.jks"
keytool -importcert -noprompt -alias standin -file "$tmp/cert.pem" \
  -keystore "$out/truststore.jks" -storetype JKS -storepass changeit >/dev/null
cat "$tmp/cert.pem" "$tmp/key.pem" > "$out/standin.pem"
