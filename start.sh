#!/bin/bash
# Starts the program on this machine in Jetty 9.4 (jetty-runner): the content hub at /content-hub and
# connection.properties at / on PORT; then the statistics server, the newsletter server, and on WEB_PORT the admin web
# application at /dorvavia, statistics logging at /statistics-logger and reports at /statistics;
# the public site on SITE_PORT.
# Stop with Ctrl-C. Settings: PORT (8040), WEB_PORT (8080), HUB_STORAGE_DIR (target/hub-storage),
# STATISTICS_DIR (target/statistics-data), SITE_PORT (8090), SOLR_PORT (8983), SOLR_DATA_DIR (target/solr-data),
# INDEXER_PORT (8060: the Solr indexer at /solr-indexer), INDEX_SERVER_PORT (8070: the Lucene index server at /index-server).
set -e
cd "$(dirname "$0")"

PORT=${PORT:-8040}
WEB_PORT=${WEB_PORT:-8080}
HUB_STORAGE_DIR=${HUB_STORAGE_DIR:-target/hub-storage}
STATISTICS_DIR=${STATISTICS_DIR:-target/statistics-data}
SITE_PORT=${SITE_PORT:-8090}
SOLR_PORT=${SOLR_PORT:-8983}
SOLR_DATA_DIR=${SOLR_DATA_DIR:-target/solr-data}
INDEXER_PORT=${INDEXER_PORT:-8060}
INDEX_SERVER_PORT=${INDEX_SERVER_PORT:-8070}
JETTY_VERSION=9.4.53.v20231009
RUNNER=target/runner/jetty-runner-$JETTY_VERSION.jar

[ -d target/classes ] || mvn -B -q -DskipTests package
# The GUI's browser libraries from npm (package.json), which the build installs under the web application
[ -f src/main/webapp/dorvavia/cm/script/ckeditor/ckeditor.js ] || mvn -B -q generate-resources
# The image applet's jar, served by the dorvavia web application
[ -f src/main/webapp/dorvavia/imagemanager/imageapplet.jar ] || mvn -B -q antrun:run@imageapplet
# the JSP API comes with Jetty (the servlet API is needed by the PEAR applications and the CLI too)
mvn -q dependency:copy-dependencies -DincludeScope=runtime -DexcludeArtifactIds=jsp-api \
    -DoutputDirectory=target/lib
# Solr's own libraries (Lucene 2.9), apart from the program's (Lucene 2.4)
mvn -q -f src/main/solr/pom.xml dependency:copy-dependencies -DoutputDirectory="$(realpath -m target/solr-lib)"
[ -f $RUNNER ] || mvn -q dependency:copy -Dartifact=org.eclipse.jetty:jetty-runner:$JETTY_VERSION \
    -DoutputDirectory=target/runner

# connection.properties names the hub on this port
mkdir -p target/root
sed "s|localhost:8040/content-hub|localhost:$PORT/content-hub|; s|localhost:8983/solr|localhost:$SOLR_PORT/solr|; s|localhost:8080/textmining|localhost:$WEB_PORT/textmining|" src/main/webapp/root/connection.properties \
    > target/root/connection.properties

trap 'kill $(jobs -p) 2>/dev/null' EXIT
CONNECTION_PROPERTIES_URL=http://localhost:$PORT/connection.properties
WEBAPPS=src/main/webapp

# OSInfo runs sysstat's bare sar, which fails until today's activity data is collected.
if command -v sar >/dev/null && ! sar >/dev/null 2>&1; then
    /usr/lib/sysstat/sa1 1 1 || echo "start.sh: could not collect system activity data for sar" >&2
fi

# Solr 1.4.1 in its own Jetty on SOLR_PORT (cores public and internal of src/main/solr/home).
java -Dsolr.solr.home=src/main/solr/home -Dsolr.data.dir="$(realpath -m "$SOLR_DATA_DIR")" \
    -jar $RUNNER --port "$SOLR_PORT" --lib target/solr-lib --path /solr $WEBAPPS/solr &

# The hub first: the other applications read connection.properties from it when they start.
# With p.eventBrokerUrl it runs the ActiveMQ broker (on this machine) that gets its commit events.
java --add-opens java.base/java.lang=ALL-UNNAMED -Dp.contentHubStorageDir="$(realpath -m "$HUB_STORAGE_DIR")" -Dp.connectionPropertiesUrl="$CONNECTION_PROPERTIES_URL" \
    -Dp.eventBrokerUrl=tcp://localhost:61616 \
    -jar $RUNNER --port "$PORT" --lib target/lib --classes target/classes \
    --path /content-hub $WEBAPPS/content-hub \
    --path / target/root &
until curl -sf "$CONNECTION_PROPERTIES_URL" >/dev/null && curl -s -o /dev/null "http://localhost:$PORT/content-hub/content-hub-status"; do
    sleep 1
done

# The Solr indexer (a PEAR application with the Jolokia agent at /solr-indexer/jolokia; RMI registry on 8051).
java --add-opens java.base/java.lang=ALL-UNNAMED -Dp.connectionPropertiesUrl="$CONNECTION_PROPERTIES_URL" -jar $RUNNER --port "$INDEXER_PORT" --lib target/lib \
    --classes target/classes --path /solr-indexer $WEBAPPS/solr-indexer &

# The Lucene index server (a PEAR application, its RMI registry on 8050; indexes in target/searchindexes).
java --add-opens java.base/java.lang=ALL-UNNAMED -Djava.security.policy=target/classes/pear/pear.policy -jar $RUNNER --port "$INDEX_SERVER_PORT" --lib target/lib \
    --classes target/classes --path /index-server $WEBAPPS/index-server &
# the dorvavia web application's RMI search clients look up dorvavia.IndexServer when it starts
until curl -s -o /dev/null "http://localhost:$INDEX_SERVER_PORT/index-server/"; do
    sleep 1
done

java --add-opens java.base/java.lang=ALL-UNNAMED -cp "target/classes:target/lib/*" com.dorvavia.statistics.application.StatisticsServerMain "$STATISTICS_DIR" \
    "$CONNECTION_PROPERTIES_URL" &

# The newsletter server (a PEAR application, RMI registry on 8049; its state and pear.log in target/newsletter).
mkdir -p target/newsletter
(cd target/newsletter && exec java --add-opens java.base/java.lang=ALL-UNNAMED -Djava.security.policy=../classes/pear/pear.policy \
    -Djava.util.logging.config.file=../classes/pear/logging.properties -cp "../classes:../lib/*" \
    com.dorvavia.pear.ApplicationFactory ../classes/pear/NewsLetterServer.properties) &

# The public site (the site engine's web application) at the root of SITE_PORT, in a Jetty of its own:
# its application must not share the static state of the admin GUI's. Its pages' beacon goes to the
# statistics logger beside it.
java --add-opens java.base/java.lang=ALL-UNNAMED -Dp.connectionPropertiesUrl="$CONNECTION_PROPERTIES_URL" -DclientCacheBaseDir="$(realpath -m target/site-cache)" \
    -jar $RUNNER --port "$SITE_PORT" --lib target/lib --classes target/classes --path / $WEBAPPS/site \
    --path /statistics-logger $WEBAPPS/statistics-logger &

# jaxb-impl 2.2 (the web services' Jersey) needs java.lang opened on JDK 17
java --add-opens java.base/java.lang=ALL-UNNAMED -Dp.connectionPropertiesUrl="$CONNECTION_PROPERTIES_URL" -DclientCacheBaseDir="$(realpath -m target/client-cache)" \
    -jar $RUNNER --port "$WEB_PORT" --lib target/lib --classes target/classes \
    --path /dorvavia $WEBAPPS/dorvavia \
    --path /statistics-logger $WEBAPPS/statistics-logger \
    --path /statistics $WEBAPPS/statistics \
    --path /textmining stubs/textmining
