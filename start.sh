#!/bin/bash
# Starts the program on this machine: the statistics server, and the web applications in Jetty 9.4
# (jetty-runner): the content hub at /content-hub, the admin web application at /dorvavia, statistics
# logging at /statistics-logger and reports at /statistics, connection.properties at /. Stop with Ctrl-C.
# Settings: PORT (default 8040), HUB_STORAGE_DIR (default target/hub-storage),
# STATISTICS_DIR (default target/statistics-data).
set -e
cd "$(dirname "$0")"

PORT=${PORT:-8040}
HUB_STORAGE_DIR=${HUB_STORAGE_DIR:-target/hub-storage}
STATISTICS_DIR=${STATISTICS_DIR:-target/statistics-data}
JETTY_VERSION=9.4.53.v20231009
RUNNER=target/runner/jetty-runner-$JETTY_VERSION.jar

[ -d target/classes ] || mvn -B -q -DskipTests package
# servlet and JSP API come with Jetty
mvn -q dependency:copy-dependencies -DincludeScope=runtime -DexcludeArtifactIds=javax.servlet-api,jsp-api \
    -DoutputDirectory=target/lib
[ -f $RUNNER ] || mvn -q dependency:copy -Dartifact=org.eclipse.jetty:jetty-runner:$JETTY_VERSION \
    -DoutputDirectory=target/runner

# connection.properties names the hub on this port
mkdir -p target/root
sed "s|localhost:8040/content-hub|localhost:$PORT/content-hub|" 002_dorvavia/src/main/webapp/root/connection.properties \
    > target/root/connection.properties

trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "target/classes:target/lib/*" com.dorvavia.statistics.application.StatisticsServerMain "$STATISTICS_DIR" \
    "http://localhost:$PORT/connection.properties" &

WEBAPPS=002_dorvavia/src/main/webapp
java -Dp.contentHubStorageDir="$(realpath -m "$HUB_STORAGE_DIR")" -Dp.connectionPropertiesUrl="http://localhost:$PORT/connection.properties" \
    -jar $RUNNER --port "$PORT" --lib target/lib --classes target/classes \
    --path /content-hub $WEBAPPS/content-hub \
    --path /dorvavia $WEBAPPS/dorvavia \
    --path /statistics-logger $WEBAPPS/statistics-logger \
    --path /statistics $WEBAPPS/statistics \
    --path / target/root
