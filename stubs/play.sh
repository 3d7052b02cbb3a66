#!/usr/bin/env bash
# Start for local tries: the backend replacement (unless one already listens on the port) and one
# client stand-in for the player NAME, whose config/moneymarket.json points at that backend.
# Lines typed here go to the client (see README). Usage: stubs/play.sh [NAME] [PORT]
set -euo pipefail
cd "$(dirname "$0")/.."
name=${1:-Alex} port=${2:-8787}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="target/classes:$(cat target/cp.txt)"
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }
if ! listening; then
  java -cp "$cp" backend.MarketBackend "$port" "${MONEYMARKET_ADMINS:-}" > target/backend.log 2>&1 &
  until listening; do sleep 0.2; done
  echo "[play] backend replacement on http://127.0.0.1:$port (log: target/backend.log)"
fi
mkdir -p "run/$name/config"
cfg="run/$name/config/moneymarket.json"
[ -f "$cfg" ] || printf '{"backendUrl": "http://127.0.0.1:%s"}\n' "$port" > "$cfg"
exec java ${JAVA_OPTS:-} -cp "$cp" net.minecraft.client.main.Main --gameDir "run/$name" --username "$name" "${@:3}"
