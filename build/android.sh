#!/usr/bin/env bash
# Called by the pom after the AARs are copied into <target>/aar: unpacks each one, puts their classes where javac
# and surefire see them, links the app's and the AARs' resources with Debian's aapt into R and the
# resource apk that Robolectric loads, and builds the native library api-keys with gcc.
# Arguments: the build directory and the JDK's home.
set -euo pipefail
target=$1
jdk=$2
base=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

resources=()
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null
    for jar in "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        resources+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resources[@]}" --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" 2>&1 \
    | { grep -v 'nothing matches overlay file' || true; }

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOF

gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libapi-keys.so" "$base/src/main/c/api-keys.c"
