#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric with the launcher (see README).
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
(cd "$root" && mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath \
  -Dmdep.includeScope=test -Dmdep.excludeTypes=aar >&2)
exec java --add-opens java.base/java.io=ALL-UNNAMED -cp "$root/target/test-classes:$root/target/classes:$(cat "$root/target/test.classpath")" \
  com.eldetia.app.start.Start "$@"
