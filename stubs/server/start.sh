#!/bin/sh
# Stand-in target server: plays, on this machine, the server that the library deploys to.
# Idempotent. As root: installs openssh-server, sudo, cron and curl; creates the sudoer
# "deployer" (password Deployer-Pass-1) and the plain accounts "alice" and "bob"; makes client
# key pairs for them and a test key, and a default identity and a key with a passphrase for root; starts sshd on 127.0.0.1:22 from a config and pid file of
# its own, and the key server stand-in on 127.0.0.1:443; writes the directives file that points
# the library at this sshd. Everything it makes lives in $STATE.
set -eu
STATE=/var/lib/pellevia-test
HERE=$(cd "$(dirname "$0")" && pwd)

missing=
for p in openssh-server sudo cron curl ca-certificates; do
	dpkg -s $p >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
	# Keep the packages' own init scripts from starting a second sshd on all addresses.
	printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod 755 /usr/sbin/policy-rc.d
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends $missing
	rm -f /usr/sbin/policy-rc.d
fi

mkdir -p $STATE/keys $STATE/keyserver/keys /run/sshd
chmod 700 $STATE/keys

id deployer >/dev/null 2>&1 || useradd -m -s /bin/bash -G sudo deployer
echo 'deployer:Deployer-Pass-1' | chpasswd
for u in alice bob; do
	id $u >/dev/null 2>&1 || useradd -m -s /bin/bash $u
	# No password, but not locked: sshd refuses locked accounts even a key login.
	usermod -p '*' $u
done

for k in alice bob testkey; do
	[ -f $STATE/keys/$k ] || ssh-keygen -q -t ed25519 -N '' -C $k -f $STATE/keys/$k
done
# The account that runs the tests and the example logs in as root by its default identity.
mkdir -p -m 700 /root/.ssh
[ -f /root/.ssh/id_ed25519 ] || ssh-keygen -q -t ed25519 -N '' -f /root/.ssh/id_ed25519
grep -qxF "$(cat /root/.ssh/id_ed25519.pub)" /root/.ssh/authorized_keys 2>/dev/null ||
	cat /root/.ssh/id_ed25519.pub >> /root/.ssh/authorized_keys
# A key with a passphrase, Key-Pass-1, that root also takes.
[ -f $STATE/keys/passkey ] || ssh-keygen -q -t ed25519 -N Key-Pass-1 -C passkey -f $STATE/keys/passkey
grep -qxF "$(cat $STATE/keys/passkey.pub)" /root/.ssh/authorized_keys ||
	cat $STATE/keys/passkey.pub >> /root/.ssh/authorized_keys
# The public keys that the key server holds for each account.
cp $STATE/keys/alice.pub $STATE/keyserver/keys/alice
cp $STATE/keys/bob.pub $STATE/keyserver/keys/bob
cp $STATE/keys/testkey.pub $STATE/keyserver/keys/deployer
cp $STATE/keys/testkey.pub $STATE/keyserver/keys/root

[ -f $STATE/ssh_host_ed25519_key ] || ssh-keygen -q -t ed25519 -N '' -f $STATE/ssh_host_ed25519_key
cat > $STATE/sshd_config <<CONF
Port 22
ListenAddress 127.0.0.1
HostKey $STATE/ssh_host_ed25519_key
PidFile $STATE/sshd.pid
PermitRootLogin prohibit-password
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
MaxAuthTries 20
AuthorizedKeysFile .ssh/authorized_keys
Subsystem sftp /usr/lib/openssh/sftp-server
CONF
rm -f $STATE/sshd_config.old
cat > $STATE/kdeploy.cfg <<CONF
SshdConfigFile $STATE/sshd_config
RestartSshd kill -HUP \$(cat $STATE/sshd.pid)
CONF
cp $STATE/kdeploy.cfg $STATE/keyserver/deployment-config

/usr/sbin/sshd -t -f $STATE/sshd_config
if [ -f $STATE/sshd.pid ] && kill -0 "$(cat $STATE/sshd.pid)" 2>/dev/null; then
	kill -HUP "$(cat $STATE/sshd.pid)"
else
	/usr/sbin/sshd -f $STATE/sshd_config -E $STATE/sshd.log
fi
{ [ -f /run/crond.pid ] && kill -0 "$(cat /run/crond.pid)" 2>/dev/null; } || cron

if [ ! -f $STATE/keyserver.p12 ]; then
	keytool -genkeypair -alias keyserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $STATE/keyserver.p12 \
		-storepass changeit -keypass changeit
	keytool -exportcert -rfc -alias keyserver -keystore $STATE/keyserver.p12 -storepass changeit \
		-file $STATE/keyserver.pem
	rm -f $STATE/truststore.p12
	keytool -importcert -noprompt -alias keyserver -file $STATE/keyserver.pem -storetype PKCS12 \
		-keystore $STATE/truststore.p12 -storepass changeit
	# The helper's curl trusts it through the system's certificates.
	cp $STATE/keyserver.pem /usr/local/share/ca-certificates/pellevia-keyserver.crt
	update-ca-certificates >/dev/null
	[ -f $STATE/keyserver.pid ] && kill "$(cat $STATE/keyserver.pid)" 2>/dev/null || true
fi
if ! curl -fsS -o /dev/null https://localhost/deployment-config 2>/dev/null; then
	nohup java "$HERE/KeyServer.java" $STATE/keyserver changeit $STATE/keyserver.p12 \
		> $STATE/keyserver.log 2>&1 &
	echo $! > $STATE/keyserver.pid
	i=0
	until curl -fsS -o /dev/null https://localhost/deployment-config 2>/dev/null; do
		i=$((i + 1))
		[ $i -lt 60 ] || { cat $STATE/keyserver.log; exit 1; }
		sleep 1
	done
fi
echo "Target server stand-in running: sshd on 127.0.0.1:22, key server on https://localhost:443"
