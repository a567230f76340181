#!/bin/bash
# Starts the gateway stand-in as its own process, then the app under Robolectric from its start:
# prints the visible texts of the opened screen and writes target/start.png.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile
GSON=$(find ~/.m2/repository/com/google/code/gson/gson/2.10.1 -name 'gson-2.10.1.jar')
java -cp target/classes:$GSON gateway.LoginGateway 18080 &
GATEWAY=$!
trap 'kill $GATEWAY' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dlogin.gateway=http://127.0.0.1:18080
