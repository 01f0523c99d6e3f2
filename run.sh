#!/usr/bin/env bash
# Starts the stand-in server (stubs/standin), then the program in MicroEmulator's window.
# Options are passed to the stand-in server (see README). Needs a display (e.g. Xvfb).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
java -cp "$CP" standin.Server "$@" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
java -cp "$CP" org.microemu.app.Main --rms file --impl org.microemu.cldc.file.FileSystem \
    --appclassloader system com.nimbuzz.Nimbuzz --propertiesjad unnamed.jad
