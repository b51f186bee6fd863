#!/bin/bash
# Starts PostgreSQL and, on a fresh database, the Parse server with its seed data; prints the
# server's pid. Stop it with: kill <pid>.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm install --no-audit --no-fund >&2
# A server left from an earlier run holds the port: stop it first.
[ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null && sleep 1
pg_ctlcluster $(pg_lsclusters -h | awk 'NR == 1 {print $1, $2}') start >/dev/null 2>&1 || true
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\" | grep -q 1 || psql -q -c \"CREATE ROLE parse LOGIN SUPERUSER PASSWORD 'parse'\"" >&2
su postgres -c "dropdb --if-exists --force mydolphin && createdb -O parse mydolphin" >&2
rm -rf files
node index.js > data.log 2>&1 &
pid=$!
echo $pid > server.pid
for _ in $(seq 1 120); do
  if grep -q "parse-server ready" data.log; then echo $pid; exit 0; fi
  kill -0 $pid 2>/dev/null || break
  sleep 0.5
done
cat data.log >&2
exit 1
