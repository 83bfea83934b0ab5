#!/usr/bin/env bash
# Stand-in for the stations' servers: starts Debian's icecast2 on 127.0.0.1:8000 with the playlist
# joyfm.m3u and feeds two mounts, /joyfm.mp3 and /joyfm-talk.mp3, with tones that Debian's ffmpeg
# encodes; then runs the command given, if any, and stops them all.
# Use: stubs/icecast/run.sh [command ...]   (without a command it runs until interrupted)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
chmod 777 "$work"
cp -r /usr/share/icecast2/web "$work/web"
cp "$here/joyfm.m3u" "$work/web/"
sed "s#@WORK@#$work#g" "$here/icecast.xml" > "$work/icecast.xml"

feeders=()
cleanup() {
    kill "${feeders[@]}" 2>/dev/null || true
    wait "${feeders[@]}" 2>/dev/null || true
    kill "$icecast" 2>/dev/null || true
    wait 2>/dev/null || true
    rm -rf "$work"
}
trap cleanup EXIT

icecast2 -c "$work/icecast.xml" &
icecast=$!
for _ in $(seq 50); do
    curl -s -o /dev/null http://127.0.0.1:8000/status-json.xsl && break
    sleep 0.2
done
feed() {
    ffmpeg -nostdin -loglevel error -re -f lavfi -i "sine=frequency=$2" -c:a libmp3lame -b:a 128k \
        -content_type audio/mpeg -f mp3 "icecast://source:localsource@127.0.0.1:8000/$1" &
    feeders+=($!)
}
feed joyfm.mp3 440
feed joyfm-talk.mp3 660
sleep 1

if [[ $# -gt 0 ]]; then
    "$@"
else
    wait "$icecast"
fi
