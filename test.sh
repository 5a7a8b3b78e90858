#!/usr/bin/env bash
# Builds and runs the tests. Dependencies are fetched online first; the tests then run offline in a
# private network namespace with only loopback, so multicast and RMI traffic stays on this machine.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -Dtest=NONE -Dsurefire.failIfNoSpecifiedTests=false test
exec unshare -n sh -c 'ip link set lo up && ip route add 224.0.0.0/4 dev lo && mvn -B -o test'
