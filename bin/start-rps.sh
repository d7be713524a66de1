#!/bin/bash
# Starts the RPS web service in Jetty 9.4 (jetty-maven-plugin) at http://<host>:<port>/WebServiceImpl/
#   bin/start-rps.sh <home-folder> <port> [<replication-transport-port>]
# <home-folder> is both the install folder (registry InstallPath) and the native stand-in's folder
# (rps.native.home, with registry.txt). The files the start reads are copied from src/main/install to
# where the program looks: it builds paths with backslashes, which on Linux are part of file names
# (e.g. the configuration folder is "<home>/\Configuration\"). The replication transport port (where
# the native engine takes replications from a source RPS) defaults to <port> + 1000. Ctrl-C stops it.
set -euo pipefail
[ $# -eq 2 ] || [ $# -eq 3 ] || { echo "usage: $0 <home-folder> <port> [<replication-transport-port>]" >&2; exit 2; }
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1"
H=$(cd "$1" && pwd)
PORT=$2
INST="$ROOT/src/main/install/Configuration"
CONF="$H/\\Configuration\\"
cp "$INST/log4j-rpswebservice.properties" "${CONF}log4j-rpswebservice.properties"
mkdir -p "${CONF}EmailTemplates\\"
cp "$INST"/EmailTemplates/*.template "${CONF}EmailTemplates\\/"
# MessageFormatEx reads messages.properties inside the configuration folder (a folder here)
mkdir -p "$CONF"
cp "$INST/messages.properties" "$CONF/messages.properties"

# registry stand-in: key|name|value; the values set here are rewritten, the others kept
REG="$H/registry.txt"
touch "$REG"
R='SOFTWARE\RPS'
# (key and name go through the environment: awk -v would take the backslashes as escapes)
get() { K=$1 N=$2 awk -F'|' 'tolower($1)==tolower(ENVIRON["K"]) && tolower($2)==tolower(ENVIRON["N"]) {sub(/^[^|]*\|[^|]*\|/, ""); print; exit}' "$REG"; }
put() {
  K=$1 N=$2 awk -F'|' '!(tolower($1)==tolower(ENVIRON["K"]) && tolower($2)==tolower(ENVIRON["N"]))' "$REG" > "$REG.tmp"
  printf '%s|%s|%s\n' "$1" "$2" "$3" >> "$REG.tmp" && mv "$REG.tmp" "$REG"
}
put "$R\\InstallPath" Path "$H/"
put "$R\\WebService" Port "$PORT"
put "$R\\WebService" URL "http://$(hostname):$PORT/"
put "$R\\RPSReplication" ReplicationTransportPort "${3:-$((PORT + 1000))}"
[ -n "$(get "$R" GUID)" ] || put "$R" GUID "$(cat /proc/sys/kernel/random/uuid)"
for v in Major:7 Minor:0 Build:1 UpdateVersionNumber:0; do   # this build's version, read by peers
  [ -n "$(get "$R\\Version" "${v%%:*}")" ] || put "$R\\Version" "${v%%:*}" "${v#*:}"
done
[ -n "$(get "$R" AdminUser)" ] || put "$R" AdminUser "${RPS_ADMIN_USER:-administrator}"
[ -n "$(get "$R" AdminPassword)" ] || put "$R" AdminPassword "${RPS_ADMIN_PASSWORD:-$(head -c 12 /dev/urandom | base64 | tr -d '/+=')}"
echo "RPS home $H, port $PORT, replication transport port $(get "$R\\RPSReplication" ReplicationTransportPort), log $H/Logs/RPSWebService.log, registry $REG, login UUID $(get "$R" GUID)"

cd "$ROOT"
export MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.library.path=$ROOT/target/native"
exec mvn -B -ntp jetty:run -Djetty.http.port="$PORT" -Drps.native.home="$H"
