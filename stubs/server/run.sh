#!/bin/sh
# Stand-in for the conference web server that can't be had here: compiles stubs/server with javac
# into target/stub-server and runs it. Usage: bash stubs/server/run.sh [port, 0 = free] [keystore]
# Prints host:port. Works from any directory (it runs from the project root).
set -e
cd "$(dirname "$0")/../.."
out=target/stub-server
mkdir -p "$out/classes"
javac --release 17 -d "$out/classes" $(find stubs/server/src/main/java -name '*.java')
exec java -cp "$out/classes" com.sydabex.stubs.server.ConferenceServer "${1:-0}" "${2:-$out/server.jks}" stubs/server/conferences.txt
