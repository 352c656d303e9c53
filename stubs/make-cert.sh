#!/bin/sh
# Makes the self-signed certificate of the local stand-in server (not the real server's): 20 years,
# every host name in stubs/hosts as a SAN. Writes server.pem, server.key and truststore.p12
# (PKCS12, password "changeit") next to this script. Run it again only to replace them.
set -e
cd "$(dirname "$0")"
NAMES="acme.example mobile-api.acme.example mobile-api-wss.acme.example viewport.acme.example
stage1.acme.example mobile-api-stage.acme.example mobile-api-wss-stage.acme.example viewport-stage.acme.example localhost"
SAN=$(for n in $NAMES; do printf 'DNS:%s,' "$n"; done)IP:127.0.0.1
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 7300 \
  -keyout server.key -out server.pem -subj "/CN=Local stand-in for the app server" \
  -addext "subjectAltName=$SAN" -addext "basicConstraints=critical,CA:TRUE" \
  -addext "keyUsage=critical,digitalSignature,keyEncipherment,keyCertSign" -addext "extendedKeyUsage=serverAuth"
rm -f truststore.p12
keytool -importcert -noprompt -alias stand-in -file server.pem -keystore truststore.p12 \
  -storetype PKCS12 -storepass changeit
