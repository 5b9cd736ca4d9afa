#!/usr/bin/env bash
# Runs 003_jdigitsign's program, com.garneno.jdigitsign.DigitalSignerCryptoki.main, on the SoftHSM
# token that stands in for the maker's card and library "smaoscki" (made by make-token.sh), then
# checks the .p7m it writes with `openssl cms -verify` against the token's CA.
#   bash stubs/softhsm/run-program.sh [DIR]     (from anywhere; DIR defaults to 003_jdigitsign/target/program)
# The program works in DIR: its output file is named as the code has it, "C:\test.p7m".
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
dir=${1:-$root/003_jdigitsign/target/program}
bash "$root/stubs/softhsm/make-token.sh" "$dir"
mvn -B -q -f "$root/pom.xml" -pl 002_garneno,003_jdigitsign compile dependency:build-classpath \
  -DincludeScope=runtime -Dmdep.outputFile="$dir/classpath"
cd "$dir"
rm -f 'C:\test.p7m'
SOFTHSM2_CONF="$dir/softhsm2.conf" LD_LIBRARY_PATH="$dir/lib" java \
  --add-exports java.base/sun.security.x509=ALL-UNNAMED \
  --add-modules jdk.crypto.cryptoki --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
  -cp "$root/003_jdigitsign/target/classes:$(cat classpath)" com.garneno.jdigitsign.DigitalSignerCryptoki
openssl cms -verify -inform DER -in 'C:\test.p7m' -CAfile ca.pem -out /dev/null
