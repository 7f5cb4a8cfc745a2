#!/usr/bin/env bash
# The start: builds the app, then runs stubs/console's device console, which starts the backend
# stand-in (stubs/server) and the app in Robolectric from the manifest's launcher, and reads steps
# from standard input (see the README). The device runs in Hong Kong time, as the app's users' phones do.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test </dev/null >&2
allsdk=$(tr ':' '\n' < target/test-cp.txt | grep 'android-all-15-robolectric-14663667-2.jar$')
exec java -Duser.timezone=Asia/Hong_Kong --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$(dirname "$allsdk")" \
  -cp "target/test-classes:target/classes:target/aar-classes:$(cat target/test-cp.txt)" standin.console.DeviceConsoleKt
