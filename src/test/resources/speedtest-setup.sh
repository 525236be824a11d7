#!/bin/bash
# Makes this machine stand for the phone and the network that SpeedTestActivityNew2 names, for a test run
# (needs root; idempotent):
# - the speed test file's host and the ping host resolve to this machine (loopback) through /etc/hosts;
#   SpeedTestJobsTest serves the file itself on port 80;
# - the phone's ping command at /system/bin/ping (Debian's iputils-ping, installed if missing);
# - the phone's storage at /sdcard, where the test file is downloaded to and uploaded from.
set -e
for host in cdn.dl.fotoable.com google.com; do
    if ! grep -qE "^127\.0\.0\.1([[:space:]]+[^#[:space:]]+)*[[:space:]]+${host//./\\.}([[:space:]]|$)" /etc/hosts; then
        echo "127.0.0.1 $host" >> /etc/hosts
    fi
done
if [ ! -x /system/bin/ping ]; then
    if ! command -v ping >/dev/null; then
        export DEBIAN_FRONTEND=noninteractive
        apt-get install -y -q iputils-ping >/dev/null 2>&1 || { apt-get update -q >/dev/null && apt-get install -y -q iputils-ping >/dev/null; }
    fi
    mkdir -p /system/bin
    ln -sf "$(command -v ping)" /system/bin/ping
fi
mkdir -p /sdcard
