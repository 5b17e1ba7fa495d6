#!/usr/bin/env bash
# Maven puts no AAR on a class path: each AAR that maven-dependency-plugin copied into
# target/aar/<scope> is unpacked, its classes go into target/classes (test AARs into
# target/test-classes), and aapt compiles the app's and the compile AARs' resources into
# target/resources.ap_ and makes every R in target/generated-sources/r.
# Usage: build/unpack-aars.sh <target dir> <framework-res.apk>
set -e
T=$1
FRAMEWORK_RES=$2
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
RES=()
PKGS=()
for aar in "$T"/aar/*/*.aar; do
	scope=$(basename "$(dirname "$aar")")
	dir="$T/aar-x/$scope/$(basename "$aar" .aar)"
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	out="$T/classes"
	[ "$scope" = test ] && out="$T/test-classes"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		# unzip exits 11 for a jar that holds nothing besides META-INF
		[ -f "$jar" ] && { unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; }
	done
	if [ "$scope" = compile ]; then
		[ -d "$dir/res" ] && RES+=(-S "$dir/res")
		PKGS+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	fi
done
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-I "$FRAMEWORK_RES" \
	-S src/main/res "${RES[@]}" \
	--extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
	-J "$T/generated-sources/r" \
	-F "$T/resources.ap_"
