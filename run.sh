#!/bin/bash
# The start: runs the app under Robolectric against the hub at HOST:PORT and takes typed actions on standard input.
set -eu -o pipefail
cd "$(dirname "$0")"
[ $# -eq 1 ] || { echo "usage: ./run.sh HOST:PORT" >&2; exit 2; }
if [ ! -f target/cp.txt ] || [ -n "$(find src pom.xml aar.sh -newer target/cp.txt)" ]; then  # build first when needed
  mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt </dev/null >&2
  touch target/cp.txt
fi
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.selmera.ai.Phone "$1"
