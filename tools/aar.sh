#!/bin/bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven resolved into
# the build (Maven puts no AAR on a class path), runs Debian's aapt so that R exists for the app and
# every library package and Robolectric gets a resource package, and makes the hosts file and the
# keystores that point the app's host names at the stand-in site (stubs/site) on this machine.
set -e
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

list() { tr ':' '\n' < "$1"; echo; }
unpack() { # aar, classes dir
    local d=$T/aar/$(basename "$1" .aar)
    rm -rf "$d" && unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
    done
    echo "$d"
}

RES=() PKGS=()
RUNTIME=$(list $T/aars-runtime.txt)
while read -r f; do
    [ -n "$f" ] || continue
    d=$(unpack "$f" $T/classes)
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done <<< "$RUNTIME"
while read -r f; do
    [ -n "$f" ] && ! grep -qxF "$f" <<< "$RUNTIME" && unpack "$f" $T/test-classes > /dev/null
done <<< "$(list $T/aars-test.txt)"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_

HOSTS="www.geopeitus.ee kaart.maaamet.ee a.tile.openstreetmap.org"
echo "127.0.0.1 localhost $HOSTS" > $T/hosts
if [ ! -f $T/trust.p12 ]; then
    keytool -genkeypair -keystore $T/site.p12 -storetype PKCS12 -storepass stand-in -alias site \
        -keyalg RSA -validity 3650 -dname CN=stand-in \
        -ext "SAN=$(for h in $HOSTS; do printf 'dns:%s,' $h; done)ip:127.0.0.1" 2> /dev/null
    keytool -exportcert -keystore $T/site.p12 -storepass stand-in -alias site -file $T/site.crt 2> /dev/null
    keytool -importcert -noprompt -keystore $T/trust.p12 -storetype PKCS12 -storepass stand-in \
        -alias site -file $T/site.crt 2> /dev/null
fi
