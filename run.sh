#!/usr/bin/env bash
# Builds the project and starts PlatwarePushService (the default) or Example from the project root,
# against the push stand-in of stubs/ (started if it is not running), and prints the stand-in's
# output of the run: each delivery.
#   bash run.sh                  drains the queue
#   bash run.sh Example          the standalone APNs send, in target/example, where the device
#                                certificate lies under the file name of Example's Windows path
set -euo pipefail
cd "$(dirname "$0")"
main=${1:-PlatwarePushService}

mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="$PWD/target/classes:$(cat target/classpath.txt)"
bash stubs/start.sh
log=stubs/generated/push-standin.log
seen=$(wc -l < "$log")
flags=(-Djdk.net.hosts.file="$PWD/stubs/hosts" -Djavax.net.ssl.trustStore="$PWD/stubs/generated/truststore.p12"
	-Djavax.net.ssl.trustStorePassword=changeit)

if [ "$main" = Example ]; then
	mkdir -p target/example
	cp stubs/generated/device.p12 'target/example/C:\Users\exampleuser\Downloads\Certificates.p12'
	(cd target/example && java "${flags[@]}" -cp "$classpath" notification.api.Example)
else
	java "${flags[@]}" -cp "$classpath" notification.api.PlatwarePushService
fi
echo "Push stand-in, this run:"
tail -n +$((seen + 1)) "$log"
