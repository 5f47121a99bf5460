#!/bin/bash
# Makes the stand-in TLS certificate for the stub servers (a test certificate, not a real one).
# Usage: make-cert.sh <output dir>. Creates, if missing, <dir>/keystore.p12 (server key and cert
# whose SANs cover every stubbed host) and <dir>/truststore.p12 (that cert only), both PKCS12 with
# password "changeit". The SDK's JVM trusts it with
# -Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -e
dir="${1:?usage: make-cert.sh <output dir>}"
pass=changeit
mkdir -p "$dir"
[ -f "$dir/keystore.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/stubs.pem"
names="localhost api.callservice.example p2.callservice.example c.callservice.example g2.callservice.example
 reports.example api.voice-service.example gateway.voice-service.example livechat.torberen.io api.livechatinc.com"
san="ip:127.0.0.1"
for n in $names; do san="$san,dns:$n"; done
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub servers" \
    -ext "SAN=$san" -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass $pass -keypass $pass -noprompt
keytool -exportcert -rfc -alias stubs -keystore "$dir/keystore.p12" -storepass $pass -file "$dir/stubs.pem"
keytool -importcert -alias stubs -file "$dir/stubs.pem" -keystore "$dir/truststore.p12" -storetype PKCS12 \
    -storepass $pass -noprompt
