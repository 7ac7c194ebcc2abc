#!/usr/bin/env bash
# Stop what start.sh started (by pid file / pg_ctl, never by name).
HERE="$(cd "$(dirname "$0")" && pwd)"
STATE_DIR="${STATE_DIR:-$HERE/.state}"; PGBIN=/usr/lib/postgresql/15/bin
PID_FILE="$STATE_DIR/parse-server.pid"
if [ -f "$PID_FILE" ]; then
  pid="$(cat "$PID_FILE")"
  if kill "$pid" 2>/dev/null; then for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done; fi
  rm -f "$PID_FILE"
fi
if [ -f "$STATE_DIR/pgdata/postmaster.pid" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$PGBIN/pg_ctl" -D "$STATE_DIR/pgdata" -m fast -w stop; else "$PGBIN/pg_ctl" -D "$STATE_DIR/pgdata" -m fast -w stop; fi
fi
