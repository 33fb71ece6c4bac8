#!/usr/bin/env bash
# Build step that Maven runs (pom.xml, generate-sources): unpacks the AARs and puts their classes
# on the class path (the test-only one's apart, for surefire), makes R and the resource package
# with Debian's aapt from our resources and the AARs' ones, and builds the native engine stand-in
# (stubs/native) with gcc.
# Usage: android-build.sh TARGET_DIR JAVA_HOME
set -euo pipefail
cd "$(dirname "$0")"
target=$1
jdk=$2
x="$target/aar-x"
rm -rf "$x"
mkdir -p "$x" "$target/classes" "$target/generated-sources/r" "$target/native"
res=(-S src/main/res)
pkgs=()
for aar in "$target"/aars/*.aar; do
  d="$x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: an empty jar
  # androidx.core and androidx.coordinatorlayout repeat support-compat's and coordinatorlayout's
  # resources with other attribute formats: only their R is made, from the support ones.
  [[ -d "$d/res" && $(basename "$d") != androidx.* ]] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
for aar in "$target"/test-aars/*.aar; do
  unzip -qo "$aar" classes.jar -d "$x/test"
  unzip -qo "$x/test/classes.jar" -d "$target/test-aar-classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$target/generated-sources/r" -F "$target/app.ap_"

gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/native/androidbridge.c \
  -o "$target/native/libandroidbridge.so"
for lib in crypto strongswan hydra charon ipsec; do
  gcc -shared -fPIC -x c /dev/null -o "$target/native/lib$lib.so"
done
