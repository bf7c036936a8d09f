#!/bin/sh
# Stand-in of the provider-ftc build: compiles provider_ftc.c. Usage: build.sh <out dir> <java home>
set -e
mkdir -p "$1"
exec gcc -shared -fPIC -O2 -Wall -I"$2/include" -I"$2/include/linux" \
  -o "$1/libprovider-ftc.so" "$(dirname "$0")/provider_ftc.c" -lpthread
