#!/bin/bash
# Builds the app and runs all its tests against the local Parse server, which it starts and stops.
set -e
cd "$(dirname "$0")/.."
pid=$(bash stubs/parse-server/start.sh)
trap 'kill $pid' EXIT
mvn -B test
