#!/bin/bash
# Stand-in for the MASTER6 Oracle database: starts this machine's PostgreSQL 15 (as root) and
# loads master6.sql afresh, so that it can run again and again.
set -e
[ -x /usr/lib/postgresql/15/bin/postgres ] || (apt-get update && apt-get install -y postgresql)
# pg_isready, not the pid file: a killed server leaves its pid file and socket behind
for i in $(seq 30); do
  su postgres -c "pg_isready -q" && break
  pg_ctlcluster 15 main start || sleep 1
done
su postgres -c "psql -q -v ON_ERROR_STOP=1" < "$(dirname "$0")/master6.sql"
