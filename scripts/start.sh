#!/bin/bash
# The start: brings up the local Parse server, builds the app, then runs it under Robolectric,
# reading commands from standard input; the server and the build leave it alone, so lines typed
# ahead wait for the app. Settings: see the README.
set -e
cd "$(dirname "$0")/.."
pid=$(bash stubs/parse-server/start.sh </dev/null)
trap 'kill $pid' EXIT
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
# Without a network (NETWORK=off) the backend can't be reached either: nothing listens on port 9.
server=http://127.0.0.1:$([ "${NETWORK:-on}" = off ] && echo 9 || echo 1337)/parse/
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  -Dfile.encoding=UTF-8 -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$HOME/.m2/repository" \
  -Dparse.server=$server -Dapp.locale="${APP_LOCALE:-}" -Drobots="${ROBOTS-ABCD}" -Dbluetooth="${BLUETOOTH:-on}" -Dnetwork="${NETWORK:-on}" \
  com.garvovex.mydolphin.host.AppHost 2>target/app.log
