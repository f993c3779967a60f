#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <target>/aar and puts the classes.jar of each on the class
# path (target/classes); then links the app's resources with theirs: the R classes and the resource
# package. With "test", puts the classes of the AARs in <target>/test-aar on the test class path.
# Usage: aapt.sh <target> [test]
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
if [ "${2:-}" = test ]; then
    for aar in "$target"/test-aar/*.aar; do
        unzip -qo "$aar" classes.jar -d "$target/test-aar/${aar##*/}.d"
        unzip -qo "$target/test-aar/${aar##*/}.d/classes.jar" -d "$target/test-classes"
    done
    exit 0
fi
res=(); packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
