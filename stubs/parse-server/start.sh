#!/usr/bin/env bash
# Start PostgreSQL 15 (+PostGIS) and parse-server on loopback for the app's tests. Idempotent.
# Env: PARSE_PORT=1337 PG_PORT=55432 STATE_DIR=<this folder>/.state RESET_DB=1 (drop the database, mail.jsonl, push.jsonl)
# Stop: stop.sh
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
PARSE_PORT="${PARSE_PORT:-1337}"
PG_PORT="${PG_PORT:-55432}"
STATE_DIR="${STATE_DIR:-$HERE/.state}"
PGDATA="$STATE_DIR/pgdata"
PGBIN=/usr/lib/postgresql/15/bin
APP_ID="${PARSE_APP_ID:-YOUR_PARSE_APPLICATION_ID}" CLIENT_KEY="${PARSE_CLIENT_KEY:-YOUR_PARSE_CLIENT_KEY}" MASTER_KEY="${PARSE_MASTER_KEY:-testMasterKey}"
t0=$(date +%s%N)
log() { echo "[parse-server +$(( ($(date +%s%N) - t0) / 1000000 ))ms] $*"; }

# 1. packages: PostgreSQL 15 + PostGIS (parse-server's Postgres geo queries need PostGIS), node_modules
if [ ! -x "$PGBIN/initdb" ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  log "apt-get install postgresql-15 postgresql-15-postgis-3"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq postgresql-15 postgresql-15-postgis-3 >/dev/null
fi
if [ ! -d "$HERE/node_modules/parse-server" ]; then
  log "npm ci"
  (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
fi

# 2. PostgreSQL cluster of our own (initdb/postgres refuse to run as root -> run them as 'postgres')
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
mkdir -p "$STATE_DIR"
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  log "initdb $PGDATA"
  rm -rf "$PGDATA"; mkdir -p "$PGDATA"; chmod 700 "$PGDATA"
  if [ "$(id -u)" = 0 ]; then chown postgres:postgres "$PGDATA"; fi
  as_pg "$PGBIN/initdb" -D "$PGDATA" -A trust -U postgres -E UTF8 --no-sync >/dev/null
fi
if ! "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PG_PORT"; then
  log "pg_ctl start (127.0.0.1:$PG_PORT)"
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w -o \
    "-p $PG_PORT -k $PGDATA -c listen_addresses=127.0.0.1 -c fsync=off -c synchronous_commit=off -c full_page_writes=off" start >/dev/null
fi
PSQL=(env PGOPTIONS="-c client_min_messages=warning" "$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -qtA)
PID_FILE="$STATE_DIR/parse-server.pid"
running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }
if [ "${RESET_DB:-0}" = 1 ]; then
  # a running parse-server holds connections and caches the schema: stop it before dropping the database
  if running; then log "RESET_DB: stopping parse-server"; kill "$(cat "$PID_FILE")"; while running; do sleep 0.1; done; fi
  "${PSQL[@]}" -c 'DROP DATABASE IF EXISTS parse'
  rm -f "$STATE_DIR/mail.jsonl" "$STATE_DIR/push.jsonl"
fi
"${PSQL[@]}" -c "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 || "${PSQL[@]}" -c 'CREATE DATABASE parse'
"${PSQL[@]}" -d parse -c 'CREATE EXTENSION IF NOT EXISTS postgis'

# 3. parse-server in the background
if running; then
  log "parse-server already running (pid $(cat "$PID_FILE"))"
else
  if curl -s -o /dev/null "http://127.0.0.1:$PARSE_PORT/"; then echo "port $PARSE_PORT already in use by another process" >&2; exit 1; fi
  log "starting parse-server on 127.0.0.1:$PARSE_PORT"
  # cwd = STATE_DIR: @parse/fs-files-adapter writes uploaded ParseFiles to ./files
  # 'exec' so that $! is node's own pid (stop.sh kills that pid)
  (cd "$STATE_DIR" && PARSE_PORT="$PARSE_PORT" PARSE_APP_ID="$APP_ID" PARSE_CLIENT_KEY="$CLIENT_KEY" PARSE_MASTER_KEY="$MASTER_KEY" \
     PARSE_STATE_DIR="$STATE_DIR" DATABASE_URI="postgres://postgres@127.0.0.1:$PG_PORT/parse" exec node "$HERE/index.js") \
     >"$STATE_DIR/parse-server.log" 2>&1 &
  echo $! >"$PID_FILE"
fi

# 4. wait for /parse/health
for _ in $(seq 1 300); do
  curl -sf "http://127.0.0.1:$PARSE_PORT/parse/health" >/dev/null && break
  running || { cat "$STATE_DIR/parse-server.log"; exit 1; }
  sleep 0.1
done
curl -sf "http://127.0.0.1:$PARSE_PORT/parse/health" >/dev/null || { echo "parse-server not healthy"; tail -50 "$STATE_DIR/parse-server.log"; exit 1; }

# 5. seed ParseConfig (master key is accepted from loopback only)
API="http://127.0.0.1:$PARSE_PORT/parse"
AS_MASTER=(-H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY")
curl -sSf -X PUT "$API/config" "${AS_MASTER[@]}" -H 'Content-Type: application/json' \
  -d '{"params":{"latestVersionCode":1,"playStoreLink":"https://play.google.com/store/apps/details?id=com.sydelia.farmersmarket","xiaomiStoreLink":"http://app.mi.com/detail/com.sydelia.farmersmarket"}}' >/dev/null
# 6. seed the guide's six Asset rows when there are none: BFFScreenSlidePageFragment shows row k on buy
#    page k and row k+3 on sell page k (createdAt order), with the row's image file as the background
if curl -sSf "${AS_MASTER[@]}" "$API/classes/Asset?limit=1" | grep -q '"results":\[\]'; then
  for page in buy-1 buy-2 buy-3 sell-1 sell-2 sell-3; do
    file=$(curl -sSf "${AS_MASTER[@]}" -H 'Content-Type: image/png' --data-binary "@$HERE/guide/$page.png" "$API/files/$page.png" \
      | sed 's/.*"name":"\([^"]*\)".*/\1/')
    curl -sSf "${AS_MASTER[@]}" -H 'Content-Type: application/json' \
      -d "{\"image\":{\"__type\":\"File\",\"name\":\"$file\"}}" "$API/classes/Asset" >/dev/null
  done
  log "seeded the guide's six Asset rows"
fi
log "parse-server healthy at http://127.0.0.1:$PARSE_PORT/parse (state: $STATE_DIR)"
