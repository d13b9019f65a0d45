#!/usr/bin/env bash
# Builds the project and starts PlatwarePushService from the project root.
# The queue table is created first in the local MariaDB that the shipped connection.xml names.
set -euo pipefail
cd "$(dirname "$0")"

mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="$PWD/target/classes:$(cat target/classpath.txt)"

mariadb -h127.0.0.1 -uroot test < resources/push_notification_center.sql
java -cp "$classpath" notification.api.PlatwarePushService
