#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher activity, in this console, pointed at this machine:
# the hosts file maps the app's server names to 127.0.0.1 and the stand-in's certificate is trusted.
# Start the web-service stand-in first: python3 stubs/server/server.py
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f stubs/server/var/stub.p12 ] || python3 stubs/server/server.py --make-cert
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null
exec java --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=src/test/resources/hosts \
  -Djavax.net.ssl.trustStore=stubs/server/var/stub.p12 -Djavax.net.ssl.trustStorePassword=stubpass \
  -Djavax.net.ssl.trustStoreType=PKCS12 org.junit.runner.JUnitCore prirenia.amulya_mica.AppConsole
