#!/usr/bin/env bash
# Starts the SharePoint stand-in and the service (TomEE embedded, http://localhost:8080/) on this
# machine. The database is the HSQLDB file database under data/ (or $RAMS_DATA); remove it for a
# fresh one.
set -e
cd "$(dirname "$0")"
# the folders the service writes spreadsheets and zips to, as its host has them
mkdir -p /usr/tomcat/uploads/ssis/ot2/citi /usr/tomcat/uploads/ssis/ot2/tms /usr/tmp
[ -f target/rams.war ] || mvn -q -B package
mvn -q -B dependency:build-classpath -DincludeScope=provided -Dmdep.outputFile=target/host.classpath
java stubs/SharePointStandIn.java stubs/sharepoint.properties &
trap "kill $! 2>/dev/null" EXIT
java -Djdk.attach.allowAttachSelf=true -Drams.data="$(realpath -m "${RAMS_DATA:-data}")" -cp "$(cat target/host.classpath)" org.apache.tomee.embedded.Main --path target/rams.war --context / --directory target/tomee \
    --port 8080 --configuration-location logins.properties
