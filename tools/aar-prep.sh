#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) right after dependency:copy-dependencies
# has copied every AAR of the build, all scopes, to target/aar/<artifactId>.aar. It
#  1. explodes each AAR to target/aar/<artifactId>/ and its classes.jar (+ libs/*.jar) into
#     target/classes, where javac and surefire find them (Maven puts no AAR on a class path);
#  2. runs aapt (v1, Debian) over src/main/res plus every AAR's res/ against the API 29
#     framework-res.apk: R.java for the app package and, via --extra-packages, for every library
#     package (target/generated-sources/r), and target/resources.ap_ (binary resources, compiled
#     manifest, assets), which Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -eu
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "aar-prep: installing aapt and android-framework-res with apt-get" >&2
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
  else
    echo "aar-prep: run 'sudo apt-get install aapt android-framework-res' first" >&2; exit 1
  fi
fi

top=$(pwd)
res_args="-S src/main/res"   # first -S wins on conflicts: the app's own resources
packages=""
mkdir -p target/classes target/generated-sources/r
# BibleDatabaseHelper.DB_PATH is relative: under Robolectric it resolves against target/ (surefire's working directory)
mkdir -p target/data/data/biblia.de.estudos.com.explicacoes/databases
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$top/$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd target/classes && jar xf "$top/$jar"); fi
  done
  if [ -d "$dir/res" ]; then
    res_args="$res_args -S $dir/res"
    # aapt2-only shorthand that aapt v1 rejects ("Found tag id where item is expected")
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id \(name="[^"]*"\)|<item type="id" \1|g' {} +
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages${packages:+:}$pkg"
done

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml $res_args -A src/main/assets -I "$framework" \
  -J target/generated-sources/r -F target/resources.ap_
