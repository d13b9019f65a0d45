#!/usr/bin/env bash
# Starts the push stand-in (stubs/PushStandIn.java, not the real FCM and APNs) in the background
# unless it runs already. Its keystores are made with keytool in stubs/generated/ when missing:
# server.p12 (the stand-in's key, its certificate naming the push hosts), truststore.p12 (that
# certificate, for the project's JVM) and device.p12 (the APNs device certificate, issuer "Apple").
# Its output, each delivery, goes to stubs/generated/push-standin.log.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p stubs/generated

new_keys=no
if [ ! -f stubs/generated/device.p12 ]; then
	new_keys=yes
	rm -f stubs/generated/*.p12 stubs/generated/*.cer
	keytool -genkeypair -keystore stubs/generated/server.p12 -storetype PKCS12 -storepass changeit -alias server \
		-keyalg RSA -keysize 2048 -validity 3650 -dname 'CN=push stand-in' \
		-ext 'SAN=dns:fcm.googleapis.com,dns:gateway.sandbox.push.apple.com,dns:gateway.push.apple.com,dns:localhost'
	keytool -exportcert -keystore stubs/generated/server.p12 -storepass changeit -alias server -file stubs/generated/server.cer
	keytool -importcert -noprompt -keystore stubs/generated/truststore.p12 -storetype PKCS12 -storepass changeit \
		-alias server -file stubs/generated/server.cer
	keytool -genkeypair -keystore stubs/generated/device.p12 -storetype PKCS12 -storepass '<certificate-password>' \
		-alias device -keyalg RSA -keysize 2048 -validity 3650 -dname 'CN=Push stand-in device, O=Apple stand-in'
fi

# a stand-in started before these keys were made, or from another checkout, holds another key
for pid in $(pgrep -f 'stubs/PushStandIn.java' || true); do
	if [ "$(readlink "/proc/$pid/cwd")" != "$PWD" ] || [ $new_keys = yes ]; then
		kill "$pid"
		for i in $(seq 50); do kill -0 "$pid" 2>/dev/null && sleep 0.2; done
	fi
done

if ! pgrep -f 'stubs/PushStandIn.java' >/dev/null; then
	setsid nohup java stubs/PushStandIn.java stubs/generated/server.p12 changeit stubs/tokens \
		> stubs/generated/push-standin.log 2>&1 < /dev/null &
	for i in $(seq 60); do
		grep -q ready stubs/generated/push-standin.log && exit 0
		sleep 0.5
	done
	echo "the push stand-in did not start:" >&2
	cat stubs/generated/push-standin.log >&2
	exit 1
fi
