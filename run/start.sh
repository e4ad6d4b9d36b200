#!/bin/sh
# Builds the program, then starts the database stand-in and the thread manager in this folder
# (the working folder). The stand-in stops when the manager ends.
cd "$(dirname "$0")" || exit 1
(cd .. && mvn -q -B -DskipTests compile dependency:copy-dependencies) || exit 1
CP="../target/classes:../target/dependency/*"
mkdir -p log
java -cp "$CP" standin.OracleStandIn > log/standin.log 2>&1 &
DB=$!
trap 'kill $DB 2>/dev/null' EXIT INT TERM
sleep 3
java -cp "$CP" com.tellelor.thread.DefaultManager
