#!/usr/bin/env bash
# Builds the plug-in and runs its tests, installing what they need first (as root where packages are missing).
set -euo pipefail
cd "$(dirname "$0")/.."
missing=()
command -v lsof >/dev/null || missing+=(lsof)
command -v chromium >/dev/null || missing+=(chromium)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
# Test fixtures: each project under src/test/fixtures (or one level deeper) with a package.json gets its node_modules.
for dir in src/test/fixtures/*/ src/test/fixtures/*/*/; do
  if [ -f "$dir/package.json" ] && [ ! -d "$dir/node_modules" ]; then
    (cd "$dir" && npm install --no-audit --no-fund --loglevel=error)
  fi
done
mvn -B test
