#!/bin/bash
# Starts the app under Robolectric, its host here, with MediaStore holding the images and videos of
# FOLDER and the style server's replacement on loopback, and prints what the screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
folder=$(realpath "${1:?usage: build/start.sh FOLDER}")
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.lang.ref=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    com.lanvora.deepart.start.Start "$folder"
