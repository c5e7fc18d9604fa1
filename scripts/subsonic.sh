#!/usr/bin/env bash
# Starts Debian's supysonic, a real Subsonic server, at SUBSONIC_URL (127.0.0.1) for SUBSONIC_USER/SUBSONIC_PASSWORD,
# on a small library of audio files made here, with one playlist.
set -euo pipefail
port=$(echo "$SUBSONIC_URL" | sed 's#.*:\([0-9]*\).*#\1#') user=$SUBSONIC_USER pass=$SUBSONIC_PASSWORD
pkgs="supysonic python3-waitress sox libsox-fmt-mp3 curl"
dpkg -s $pkgs >/dev/null 2>&1 || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $pkgs >/dev/null; }
dir=$(mktemp -d) && music=$dir/music

song() { # artist album genre track title extension: a tagged tone
  mkdir -p "$music/$1/$2" && sox -n -r 44100 -c 2 --comment "ARTIST=$1" --add-comment "ALBUM=$2" --add-comment "GENRE=$3" \
    --add-comment "TRACKNUMBER=$4" --add-comment "TITLE=$5" "$music/$1/$2/$4 $5.$6" synth 2 sine $((200 + 110 * $4))
}
song "Ada Lane" "Harbour Lights" Jazz 1 "Low Tide" mp3
song "Ada Lane" "Harbour Lights" Jazz 2 "Sea Wall" flac
song "Bram Oaks" "Quiet Fields" Folk 1 "Morning" mp3
song "Bram Oaks" "Quiet Fields" Folk 2 "Evening" mp3

cat > "$dir/supysonic.conf" <<CONF
[base]
database_uri = sqlite:///$dir/supysonic.db
[webapp]
cache_dir = $dir/cache
mount_webui = no
[daemon]
socket = $dir/daemon.sock
run_watcher = no
[transcoding]
transcoder_flac_mp3 = sox %srcpath -t mp3 -C %outrate -
CONF
cd "$dir"
supysonic-cli user add "$user" -p "$pass" >/dev/null
supysonic-cli folder add music "$music" >/dev/null
supysonic-cli folder scan music >/dev/null 2>&1
nohup supysonic-server -S waitress -h 127.0.0.1 -p "$port" >"$dir/server.log" 2>&1 &

rest="http://127.0.0.1:$port/rest" auth="u=$user&p=$pass&v=1.16.1&c=setup&f=json"
for _ in $(seq 60); do curl -fs "$rest/ping?$auth" | grep -q '"ok"' && break; sleep 0.5; done
ids=$(curl -fs "$rest/search3?query=&songCount=2&$auth" | python3 -c 'import json, sys
print("&".join("songId=" + s["id"] for s in json.load(sys.stdin)["subsonic-response"]["searchResult3"]["song"]))')
curl -fs "$rest/createPlaylist?name=Evening%20Mix&$ids&$auth" | grep -q '"ok"'
