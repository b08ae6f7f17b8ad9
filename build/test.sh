#!/bin/sh
# Builds, then runs the tests in a network namespace of their own: this phone is 10.77.0.1/24 there,
# 10.77.0.2 reaches the same machine as "another phone", and nothing leaves it. Needs root (unshare).
set -e
cd "$(dirname "$0")/.."
mvn -B test "$@" -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n sh -c 'ip link set lo up && ip link add v0 type veth peer name v1 &&
  ip addr add 10.77.0.1/24 dev v0 && ip addr add 10.77.0.2/32 dev lo && ip link set v0 up && ip link set v1 up &&
  exec mvn -B -o surefire:test "$@"' sh "$@"
