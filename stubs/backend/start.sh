#!/usr/bin/env bash
# Starts the backend stand-in (BackendStandIn.java) in the background on 127.0.0.1:443 and waits
# until it answers. Its key pair, made here by keytool for both backend hosts, its trust store
# (target/trust.p12, which the tests trust), its log (target/backend.log) and pid go to target/.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
if [ ! -f target/trust.p12 ]; then
  rm -f target/backend.p12
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 365 -dname CN=backend-stand-in \
    -ext SAN=dns:push-api.push-service.example,dns:app.push-service-app.example \
    -keystore target/backend.p12 -storetype PKCS12 -storepass changeit -noprompt
  keytool -exportcert -alias backend -keystore target/backend.p12 -storepass changeit -file target/backend.crt
  keytool -importcert -alias backend -file target/backend.crt -keystore target/trust.p12 -storetype PKCS12 \
    -storepass changeit -noprompt
fi
java BackendStandIn.java target/backend.p12 changeit > target/backend.log 2>&1 &
echo $! > target/backend.pid
for _ in $(seq 1 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
  kill -0 "$(cat target/backend.pid)" 2>/dev/null || { cat target/backend.log; exit 1; }
  sleep 0.2
done
echo "backend stand-in did not answer" >&2
exit 1
