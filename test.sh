#!/usr/bin/env bash
# Installs what the build needs from Debian when it is missing, then builds the app and runs every
# test under Robolectric (the tests start the backend stand-in, which starts its mosquitto broker;
# this script starts Janus).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v janus >/dev/null || ! command -v mosquitto_passwd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res janus mosquitto >/dev/null
fi
# Janus (videoroom over WebSockets on 127.0.0.1) for the Janus client's test, set up by src/test/janus
janus -F "$PWD/src/test/janus" -N -L "${TMPDIR:-/tmp}/janus-test.log" &
janus_pid=$!
trap 'kill $janus_pid' EXIT
export JANUS_URL=ws://127.0.0.1:8188
mvn -B -ntp test "$@"
