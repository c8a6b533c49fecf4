#!/bin/sh
# Called by Maven at generate-sources with two class paths of AARs: the main ones and those of
# the tests (which include the main ones). Unpacks their classes, runs Debian's aapt on the app's
# and the libraries' resources and compiles the generated R classes. The test-only AARs' classes go
# to a folder of their own, so that surefire does not take them for tests.
set -e
main="$1"; test="$2"
rm -rf target/aar target/r target/test-aar-classes
mkdir -p target/aar target/r target/classes target/test-aar-classes
res=""; packages=""; n=0
for aar in $(echo "$main" | tr ':' ' '); do
    n=$((n + 1)); dir=target/aar/$n
    unzip -q -o "$aar" -d $dir
    unzip -q -o $dir/classes.jar -d target/classes -x 'META-INF/*'
    for jar in $dir/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
    done
    [ -d $dir/res ] && res="$res -S $dir/res"
    if [ -s $dir/R.txt ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
        packages="$packages:$package"
    fi
done
for aar in $(echo "$test" | tr ':' ' '); do
    case ":$main:" in *":$aar:"*) continue ;; esac
    unzip -q -o -d target/test-aar "$aar" classes.jar
    unzip -q -o target/test-aar/classes.jar -d target/test-aar-classes -x 'META-INF/*'
    rm -rf target/test-aar
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_ \
    --extra-packages "${packages#:}"
javac -encoding UTF-8 -nowarn -d target/classes $(find target/r -name '*.java')
