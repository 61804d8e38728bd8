#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar/res $t/generated-sources/r $t/tmp
unpack() { # unpack AAR_DIR CLASS_DIR
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar); dir=$t/aar/res/$name
    mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar" classes.jar res 2>/dev/null || true)
    [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$OLDPWD/$dir/classes.jar")
  done
}
unpack $t/aar/main $t/classes
unpack $t/aar/test $t/test-classes
rm -rf $t/classes/META-INF $t/test-classes/META-INF
res() { echo "-S $t/aar/res/com.android.support.$1/res"; }
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(res appcompat-v7) $(res coordinatorlayout) $(res support-media-compat) $(res support-compat) \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -F $t/resources.ap_
