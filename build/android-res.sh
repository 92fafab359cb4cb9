#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory, after
# maven-dependency-plugin copied the AAR dependencies to target/aar (test-only ones to
# target/aar-test) and the Kotlin Android Extensions compiler plugin to target/kae. It
#  0. copies src/main/java, less the files listed in build/excluded.txt (those that do not compile
#     yet), and stubs/src into target/generated-sources/app, the source root of the build;
#  1. unpacks each AAR and copies its classes (classes.jar, libs/*.jar) into target/classes
#     (test-only AARs: target/test-classes); on the way Remap.java turns Support-Library
#     references into AndroidX ones (a minimal "jetifier", for rxlifecycle2);
#  2. makes target/kae/kotlin-android-extensions-unshaded.jar: the plugin is built for the
#     shaded kotlin-compiler-embeddable, kotlin-maven-plugin runs the plain kotlin-compiler;
#  3. compiles the app's res/ and every AAR's res/ with Debian's aapt against framework-res.apk
#     into target/resources.ap_, and R.java for the app package and each library package;
#  4. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -eu
T=target
APP=$T/generated-sources/app
FW=/usr/share/android-framework-res/framework-res.apk
JETIFY=android/support/v7/app/=androidx/appcompat/app/,android/support/v4/app/=androidx/fragment/app/,android/support/annotation/=androidx/annotation/
UNSHADE=org/jetbrains/kotlin/com/intellij/=com/intellij/

rm -rf $T/aar-x $T/generated-sources/r $APP $T/classes $T/kotlin-classes $T/test-classes
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $APP $T/test-classes/com/android/tools

# 0. the sources that compile
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > $T/all-sources.txt
grep -v '^#' build/excluded.txt | sed '/^$/d' | sort > $T/excluded-sorted.txt
comm -23 $T/all-sources.txt $T/excluded-sorted.txt > $T/included.txt
tar -C src/main/java -cf - -T $PWD/$T/included.txt | tar -C $APP -xf -
[ -d stubs/src ] && cp -r stubs/src/. $APP/

RES="" PKGS="" MAIN=$T/classes TEST=$T/test-classes
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    case $aar in $T/aar/*) MAIN="$MAIN:$j" ;; *) TEST="$TEST:$j" ;; esac
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) knows no <id name=".."/> element, only <item type="id" name=".."/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
    RES="$RES -S $d/res"
  fi
  # an R class for every library with resources or R symbols
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done

# $1: the test class path (Robolectric brings ASM, which Remap.java needs)
java -cp "$1" build/Remap.java "$JETIFY,$UNSHADE" "$MAIN" "$TEST" \
     "$T/kae/kotlin-android-extensions-unshaded.jar:$T/kae/kotlin-android-extensions.jar"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets -I $FW \
  --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
EOT
