#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class path and runs aapt once over the app's resources and theirs, making R and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    dest="$t/classes"
    case "$name" in runner-*|monitor-*|espresso-*) dest="$t/test-classes" ;; esac
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$dest" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$dest/META-INF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# From support-compat 25 only the animation helpers that recyclerview-v7 and design 25 call.
mkdir -p "$t/aar-x/compat25"
(cd "$t/aar-x/compat25" && jar xf ../../aar25/support-compat-25.4.0.aar classes.jar && jar xf classes.jar android/support/v4/animation)
cp -r "$t/aar-x/compat25/android" "$t/classes/"
extra=$(IFS=:; echo "${pkgs[*]}:net.bradalin.android.foundation")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
    -J "$t/generated-sources/r" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.bradalin.app
PROPS
