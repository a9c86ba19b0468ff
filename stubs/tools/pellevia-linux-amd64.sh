#!/bin/sh
# Stand-in for the helper installer of the key management integration (the real one can't be
# had). As root: pellevia-linux-amd64.sh -q -dir <installPath> -Vdomain=<keyServer>
#   -VauthenticationKey=<key> -VmachineId=<uuid>
# installs into installPath: conf/pellevia_config (KeyServer, AuthenticationKey, MachineId),
# authorizedKeys, registerRemoteAssign, unregisterRemoteAssign and uninstall.
set -eu
dir=
while [ $# -gt 0 ]; do
	case "$1" in
	-dir) shift; dir=$1 ;;
	-Vdomain=*) domain=${1#-Vdomain=} ;;
	-VauthenticationKey=*) key=${1#-VauthenticationKey=} ;;
	-VmachineId=*) machineId=${1#-VmachineId=} ;;
	esac
	shift
done
[ -n "$dir" ] || { echo "usage: $0 -q -dir <installPath> -Vdomain=<keyServer> -VauthenticationKey=<key> -VmachineId=<uuid>" >&2; exit 2; }
dir=${dir%/}
mkdir -p "$dir/conf"
printf 'KeyServer %s\nAuthenticationKey %s\nMachineId %s\n' "$domain" "$key" "$machineId" > "$dir/conf/pellevia_config"
chmod 644 "$dir/conf/pellevia_config"

cat > "$dir/authorizedKeys" <<'SCRIPT'
#!/bin/sh
# authorizedKeys <user>: prints an assigned user's static_keys and the keys the key server holds
# for them. authorizedKeys -u <user>: writes the same into ~user/.ssh/authorized_keys.
set -eu
conf=$(dirname "$(readlink -f "$0")")/conf/pellevia_config
update=
if [ "$1" = -u ]; then update=1; shift; fi
user=$1
awk -v u="$user" '$1 == "UserAssignment" && $2 == u { found = 1 } END { exit !found }' "$conf" || exit 0
home=$(getent passwd "$user" | cut -d: -f6)
keys() {
	if [ -f "$home/.ssh/static_keys" ]; then cat "$home/.ssh/static_keys"; fi
	curl -fsS -m 20 "https://$(awk '$1 == "KeyServer" { print $2 }' "$conf")/keys/$user"
}
if [ -z "$update" ]; then keys; exit; fi
mkdir -p "$home/.ssh"
keys > "$home/.ssh/authorized_keys.new"
chmod 600 "$home/.ssh/authorized_keys.new"
if [ "$(id -u)" = 0 ]; then chown -R "$user:" "$home/.ssh"; fi
mv "$home/.ssh/authorized_keys.new" "$home/.ssh/authorized_keys"
SCRIPT

cat > "$dir/registerRemoteAssign" <<'SCRIPT'
#!/bin/sh
# registerRemoteAssign <user>: assigns the account, so that authorizedKeys serves its keys.
set -eu
conf=$(dirname "$(readlink -f "$0")")/conf/pellevia_config
awk -v u="$1" '$1 == "UserAssignment" && $2 == u { found = 1 } END { exit !found }' "$conf" ||
	echo "UserAssignment $1" >> "$conf"
SCRIPT

cat > "$dir/unregisterRemoteAssign" <<'SCRIPT'
#!/bin/sh
# unregisterRemoteAssign -R: drops every assignment.
set -eu
conf=$(dirname "$(readlink -f "$0")")/conf/pellevia_config
[ "${1:-}" = -R ] || { echo "usage: $0 -R" >&2; exit 2; }
sed -i '/^[[:space:]]*UserAssignment[[:space:]]/d' "$conf"
SCRIPT

cat > "$dir/uninstall" <<'SCRIPT'
#!/bin/sh
# uninstall -q: removes the installation folder.
rm -rf "$(dirname "$(readlink -f "$0")")"
SCRIPT

chmod 755 "$dir" "$dir/authorizedKeys" "$dir/registerRemoteAssign" "$dir/unregisterRemoteAssign" "$dir/uninstall"
