#!/usr/bin/env bash
# Builds the valve, puts it into a stock Tomcat 9 under target/ and runs Tomcat in the foreground (port 8080).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:unpack -Dartifact=org.apache.tomcat:tomcat:9.0.117:tar.gz -DoutputDirectory=target
home=target/apache-tomcat-9.0.117
cp target/apm-access-log-valve-1.0.jar "$home/lib/"
sed -i 's/org\.apache\.catalina\.valves\.AccessLogValve"/org.apache.catalina.valves.APMAccessLogValve"/' "$home/conf/server.xml"
exec "$home/bin/catalina.sh" run
