#!/bin/bash
# Runs the stand-in NetPis device (stubs/NetPisDevice.java) on a host of its own: network
# namespace "netpis", device side 10.51.0.2/24, tool side (this machine) 10.51.0.1/24. Needs root.
# Usage: stubs/netpis-device.sh TYPE ID VERSION IMAGE_FILE    e.g. 11 1 1.2.3.200 received.bin
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
if ! ip netns list | grep -qw netpis
then
	ip netns add netpis
	ip link add netpis0 type veth peer name netpis1
	ip link set netpis1 netns netpis
	ip addr add 10.51.0.1/24 dev netpis0
	ip link set netpis0 up
	ip -n netpis addr add 10.51.0.2/24 dev netpis1
	ip -n netpis link set netpis1 up
	ip -n netpis link set lo up
fi
exec ip netns exec netpis java -cp "$ROOT/target/classes" "$ROOT/stubs/NetPisDevice.java" "$1" "$2" "$3" 10.51.0.1 "$4"
