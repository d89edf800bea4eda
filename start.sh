#!/usr/bin/env bash
# Starts the app as a user would: bash start.sh [seconds] [promocode]
# Two network namespaces of the project's own, "phone" and "pc", joined by a veth pair. "pc" runs
# the PC streaming server stand-in; "phone" runs the licence stand-in and the app, under
# Robolectric, through AppLauncher. At the end the namespaces and the processes go.
set -u
cd "$(dirname "$0")"
seconds=${1:-30}
pids=""
cleanup() {
  [ -n "$pids" ] && kill $pids 2>/dev/null
  wait 2>/dev/null
  ip netns del phone 2>/dev/null
  ip netns del pc 2>/dev/null
}
trap cleanup EXIT
cleanup
ip netns add phone && ip netns add pc || exit 1
ip link add vphone netns phone type veth peer name vpc netns pc
ip -n phone addr add 10.77.0.1/24 dev vphone
ip -n pc addr add 10.77.0.2/24 dev vpc
for ns in phone pc; do ip -n $ns link set lo up; done
ip -n phone link set vphone up
ip -n pc link set vpc up
ip netns exec pc java stubs/pc/PcServer.java ${2:-} & pids="$!"
ip netns exec phone java stubs/licence/LicenceServer.java & pids="$pids $!"
mvn -q -B test -Dtest=AppLauncher -Dapp.seconds="$seconds" -Dapp.netns=phone -Dsurefire.failIfNoSpecifiedTests=false
