#!/usr/bin/env bash
# Installs what the build needs from Debian when it is missing, then builds the app and runs every
# test under Robolectric (the tests start the backend stand-in and its MQTT broker themselves).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mvn -B -ntp test "$@"
