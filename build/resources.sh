#!/bin/bash
# Run by the pom from target/: unpacks the AARs that the dependency plugin copied to aars/, puts
# their classes in classes/, and links the app's and the AARs' resources with aapt into
# wormwars.ap_, writing the libraries' R classes to r/. The app's own R.java is the given one.
set -e
mkdir -p classes r
S=
P=
for a in aars/*.aar; do
    d=${a%.aar}
    mkdir -p $d
    unzip -qo $a -d $d
    unzip -qo $d/classes.jar -d classes -x 'META-INF/*'
    if [ -d $d/res ]; then
        # aapt 1 rejects <id name="x"/>
        find $d/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
        S="$S -S $d/res"
        P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
    fi
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
    -I "$1" -F wormwars.ap_ -m -J r --custom-package androidx.appcompat --extra-packages ${P#:}
