#!/bin/bash
# Starts PostgreSQL and the Parse server on its database, which it keeps from one start to the
# next: it is created and seeded only when it doesn't exist, or anew with PARSE_FRESH=1. The
# database is PARSE_DATABASE (mydolphin unless set), its files under files/<database>. Prints
# the server's pid. Stop it with: kill <pid>.
set -e
cd "$(dirname "$0")"
db=${PARSE_DATABASE:-mydolphin}
[ -d node_modules ] || npm install --no-audit --no-fund >&2
# A server left from an earlier run holds the port: stop it first.
[ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null && sleep 1
pg_ctlcluster $(pg_lsclusters -h | awk 'NR == 1 {print $1, $2}') start >/dev/null 2>&1 || true
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\" | grep -q 1 || psql -q -c \"CREATE ROLE parse LOGIN SUPERUSER PASSWORD 'parse'\"" >&2
# A database without its files' folder (gone, or made before they had one) is made anew too.
seed=
if [ -n "$PARSE_FRESH" ] || [ ! -d "files/$db" ] || ! su postgres -c "psql -lqt" | cut -d'|' -f1 | grep -qw "$db"; then
  su postgres -c "dropdb --if-exists --force $db && createdb -O parse $db" >&2
  rm -rf "files/$db"
  seed=1
fi
PARSE_DATABASE=$db PARSE_SEED=$seed node index.js > data.log 2>&1 &
pid=$!
echo $pid > server.pid
for _ in $(seq 1 120); do
  if grep -q "parse-server ready" data.log; then echo $pid; exit 0; fi
  kill -0 $pid 2>/dev/null || break
  sleep 0.5
done
cat data.log >&2
# A seed that didn't finish leaves no database behind, so the next start seeds it again.
[ -n "$seed" ] && su postgres -c "dropdb --if-exists --force $db" >&2
exit 1
