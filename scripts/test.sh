#!/bin/bash
# Builds the app and runs all its tests against the local Parse server, which it starts and stops,
# on a new database of their own.
set -e
cd "$(dirname "$0")/.."
pid=$(PARSE_DATABASE=mydolphin_test PARSE_FRESH=1 bash stubs/parse-server/start.sh)
trap 'kill $pid' EXIT
mvn -B test
