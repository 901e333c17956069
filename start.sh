#!/usr/bin/env bash
# Runs the processor in its host, KSP2, beside Room's own processor (room-compiler), over a source folder
# (default: example/), then compiles that folder together with everything both generated, against the
# RoomEx runtime stand-in and Room.
# Usage: ./start.sh [source-folder]
set -euo pipefail
cd "$(dirname "$0")"
src=$(realpath "${1:-example}")
out=$PWD/target/ksp/$(basename "$src")

mvn -q -B compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/runtime.cp
mvn -q -B dependency:build-classpath -DincludeScope=test -Dmdep.outputFile=target/host.cp
mvn -q -B -Proom-compiler dependency:build-classpath -DincludeScope=provided -Dmdep.outputFile=target/room.cp
libs="target/classes:$(cat target/runtime.cp)"
jdk=$(java -XshowSettings:properties -version 2>&1 | awk '/java.home =/ {print $3}')

rm -rf "$out"
java -cp "$(cat target/host.cp)" com.google.devtools.ksp.cmdline.KSPJvmMain \
    -jvm-target=17 -module-name=main -language-version=2.3 -api-version=2.3 \
    -source-roots="$src" -libraries="$libs" -project-base-dir="$PWD" -output-base-dir="$out" \
    -caches-dir="$out/caches" -class-output-dir="$out/classes" -kotlin-output-dir="$out/kotlin" \
    -java-output-dir="$out/java" -resource-output-dir="$out/resources" -jdk-home="$jdk" \
    -processor-options=room.generateKotlin=true "$libs:$(cat target/room.cp)"
echo "KSP generated into $out/kotlin:"
mkdir -p "$out/kotlin" && (cd "$out/kotlin" && find . -name '*.kt' | sort)

java -cp "$(cat target/host.cp)" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 17 -classpath "$libs" -d "$out/compiled" "$src" "$out/kotlin"
echo "Compiled $src with the generated sources into $out/compiled."
