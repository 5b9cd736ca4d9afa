#!/usr/bin/env bash
# Stands in for the PKCS#11 smart-card token that 003_jdigitsign signs with (the maker's library
# "smaoscki" and its card): makes a SoftHSM2 token in a folder of its own.
#   make-token.sh DIR      (Debian packages softhsm2, opensc, openssl)
# DIR/softhsm2.conf  point SOFTHSM2_CONF here; the token "jdigitsign", user PIN 12345678, SO PIN 87654321
# DIR/lib            put it on LD_LIBRARY_PATH: "smaoscki" (and libsmaoscki.so) link to libsofthsm2.so
# DIR/ca.pem         the CA that issued both certificates (for CACertStore and `openssl -CAfile`)
# On the token, each RSA-2048 private key and its certificate share one CKA_ID:
#   01 "signature"  keyUsage nonRepudiation
#   02 "qualified"  keyUsage nonRepudiation + the ETSI QcCompliance statement (0.4.0.1862.1.1)
# An existing DIR is made again from scratch.
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
lib=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$dir/tokens" "$dir/lib" "$dir/work"
mkdir -p "$dir/tokens" "$dir/lib" "$dir/work"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
ln -s "$lib" "$dir/lib/smaoscki"
ln -s "$lib" "$dir/lib/libsmaoscki.so"

softhsm2-util --init-token --free --label jdigitsign --pin 12345678 --so-pin 87654321 >/dev/null

cd "$dir/work"
cat > ext.cnf <<'CNF'
[ca]
basicConstraints = critical, CA:TRUE
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
[signature]
basicConstraints = CA:FALSE
keyUsage = critical, nonRepudiation
authorityKeyIdentifier = keyid
[qualified]
basicConstraints = CA:FALSE
keyUsage = critical, nonRepudiation
authorityKeyIdentifier = keyid
1.3.6.1.5.5.7.1.3 = DER:30:0a:30:08:06:06:04:00:8e:46:01:01
CNF
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out "$dir/ca.pem" -days 3650 \
  -subj "/C=IT/O=Security stand-in/CN=Stand-in CA" -extensions ca -config ext.cnf -sha256 2>/dev/null
serial=1
for cert in signature qualified; do
  id=0$serial
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out $cert.key 2>/dev/null
  openssl req -new -key $cert.key -subj "/C=IT/O=Security stand-in/CN=Stand-in $cert" -out $cert.csr
  openssl x509 -req -in $cert.csr -CA "$dir/ca.pem" -CAkey ca.key -set_serial $serial -days 3650 \
    -sha256 -extfile ext.cnf -extensions $cert -outform DER -out $cert.der 2>/dev/null
  softhsm2-util --import $cert.key --token jdigitsign --pin 12345678 --id $id --label $cert >/dev/null
  pkcs11-tool --module "$lib" --token-label jdigitsign --login --pin 12345678 \
    --write-object $cert.der --type cert --id $id --label $cert >/dev/null
  serial=$((serial + 1))
done
cd "$dir" && rm -rf work
