#!/bin/bash
# Test hosts for the device discovery tests (DevicesJobsTest), made on this machine as root:
# a bridge dvbr0 holding 198.18.6.1/24 (the "phone"), and two network namespaces joined to it by
# veth pairs: dvns_gw at 198.18.6.2 (MAC 00:16:3e:06:00:02, the gateway) and dvns_tv at
# 198.18.6.3 (MAC 00:1a:11:06:00:03). 198.18.0.0/15 is the benchmarking range: the bridge's route
# keeps all of this traffic inside the machine. /etc/hosts gets their names so no host name is
# asked of a DNS server. Safe to run again: it does nothing when all is in place.
set -e
NET=198.18.6
if ip netns exec dvns_tv ip addr show eth0 2>/dev/null | tr '\n' ' ' | grep -q "00:1a:11:06:00:03 .*$NET.3/24" \
        && ip addr show dvbr0 2>/dev/null | grep -q "$NET.1/24"; then
    exit 0
fi
ip link del dvbr0 2>/dev/null || true
for h in gw tv; do
    ip netns del dvns_$h 2>/dev/null || true
    ip link del dvh_$h 2>/dev/null || true
done
ip link add dvbr0 type bridge
ip addr add $NET.1/24 dev dvbr0
ip link set dvbr0 up
add_host() { # name last-byte mac
    ip netns add dvns_$1
    ip link add dvh_$1 type veth peer name dvp_$1
    ip link set dvp_$1 netns dvns_$1
    ip link set dvh_$1 master dvbr0
    ip link set dvh_$1 up
    ip netns exec dvns_$1 ip link set dvp_$1 name eth0
    ip netns exec dvns_$1 ip link set eth0 address $3
    ip netns exec dvns_$1 ip addr add $NET.$2/24 dev eth0
    ip netns exec dvns_$1 ip link set eth0 up
    ip netns exec dvns_$1 ip link set lo up
}
add_host gw 2 00:16:3e:06:00:02
add_host tv 3 00:1a:11:06:00:03
if ! grep -q "devtest-hosts" /etc/hosts; then
    printf '%s\n' "# devtest-hosts (src/test/resources/netns-setup.sh)" \
        "$NET.1 phone.devtest" "$NET.2 router.devtest" "$NET.3 tv.devtest" >> /etc/hosts
fi
