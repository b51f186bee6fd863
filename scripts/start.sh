#!/bin/bash
# The start: brings up the local Parse server, builds the app, then runs it under Robolectric,
# reading commands from standard input. APP_LOCALE (for instance iw-rIL) sets the phone's language.
set -e
cd "$(dirname "$0")/.."
pid=$(bash stubs/parse-server/start.sh)
trap 'kill $pid' EXIT
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  -Dfile.encoding=UTF-8 -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$HOME/.m2/repository" \
  -Dparse.server=http://127.0.0.1:1337/parse/ -Dapp.locale="${APP_LOCALE:-}" -Drobots="${ROBOTS:-ABCD}" -Dbluetooth="${BLUETOOTH:-on}" \
  com.garvovex.mydolphin.host.AppHost 2>target/app.log
