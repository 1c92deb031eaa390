#!/bin/sh
# Builds the native stand-ins (see spotify_sdk.c) with the machine's gcc, for its own architecture:
# libspotify_sdk, and the empty libgnustl_shared and libspotify_embedded_shared.
# Usage: build.sh OUTPUT_FOLDER JDK_HOME
set -e
out="$1"
jdk="$2"
here=$(dirname "$0")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libspotify_sdk.so" "$here/spotify_sdk.c"
for lib in gnustl_shared spotify_embedded_shared; do
    echo "" | gcc -shared -fPIC -x c -o "$out/lib$lib.so" -
done
