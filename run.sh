#!/usr/bin/env bash
# Starts one MIDlet of the suite in MicroEmulator's window: ./run.sh ralsavia.TagDecodeMidlet | ./run.sh RichMedia
# Builds the suite first if it is not built. Emulator state lives under $EMU_HOME (default ./emu-home);
# extra JVM options (e.g. -Dsome.setting=...) go in $JAVA_OPTS, extra emulator options in $EMU_ARGS.
set -euo pipefail
cd "$(dirname "$0")"
MIDLET=${1:?usage: ./run.sh <MIDlet class>}
if [ ! -f suite/target/suite.jar ] || [ ! -f suite/target/suite.jad ] || [ ! -f stubs/target/stubs.jar ]; then
  mvn -q -DskipTests package
fi
M2=${M2_REPO:-$HOME/.m2/repository}/org/microemu
[ -f "$M2/microemulator/2.0.4/microemulator-2.0.4.jar" ] || mvn -q dependency:get -Dartifact=org.microemu:microemulator:2.0.4
ME_CP=$M2/microemulator/2.0.4/microemulator-2.0.4.jar:$M2/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar:$M2/microemu-jsr-120/2.0.3/microemu-jsr-120-2.0.3.jar
EMU_HOME=${EMU_HOME:-$PWD/emu-home}
mkdir -p "$EMU_HOME"
# the stand-ins go BEFORE the emulator jar: they replace or add device classes
exec java -Duser.home="$EMU_HOME" ${JAVA_OPTS:-} -cp stubs/target/stubs.jar:$ME_CP org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem ${EMU_ARGS:-} \
  --appclasspath suite/target/suite.jar --propertiesjad suite/target/suite.jad "$MIDLET"
