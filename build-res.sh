#!/bin/bash
# Run by Maven (antrun, phase generate-sources) after dependency:copy-dependencies has put
# every AAR in target/aar/<artifactId>.aar. Puts AAR classes on the class path, links all
# resources with Debian's aapt (v1) and writes Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then   # Debian's aapt v1 + Android 10 framework-res (any arch)
  [ "$(id -u)" = 0 ] || { echo "run: apt-get install aapt android-framework-res" >&2; exit 1; }
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
# Start every build with fresh class/kapt outputs: Dagger skips generating factories/components it finds
# already compiled in target/classes, and maven-compiler-plugin then deletes its old outputs -> missing symbols
rm -rf $T/classes $T/test-classes $T/generated-sources/kapt $T/generated-sources/kaptKotlin $T/kaptStubs $T/kapt-classes $T/maven-status
mkdir -p $T/classes $T/r-src $T/assets $T/classes/com/android/tools

# 0. unzip each AAR (copied by dependency:copy-dependencies) into target/aar/<artifactId>/
for a in $T/aar/*.aar; do
  d=${a%.aar}; [ -d $d ] && [ $d -nt $a ] || { rm -rf $d; unzip -qo $a -d $d; }
done

# 1. AAR classes -> target/classes (Maven puts target/classes first on every class path)
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do
  [ -f "$j" ] || continue
  unzip -qqo "$j" -d $T/classes -x module-info.class || [ $? = 11 ]   # 11: nothing to exclude
done

# 2. Library resources: one -S per AAR that has res/, its package for --extra-packages
pkgs=(); sargs=()
for d in $T/aar/*/; do d=${d%/}
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] || continue
  # aapt 10 with Android 10's framework-res knows no android:attr/lStar (API 31): drop it
  { grep -rlE 'android:lStar|<id name=' $d/res || true; } | xargs -r sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g'   # aapt2-only <id> tag
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  sargs+=(-S $d/res)
done
extra=$(IFS=:; echo "${pkgs[*]}")

# 3. Link app + library res into one resource APK, R.java for the app and every library package
rm -rf $T/r-src/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${sargs[@]}" \
  -I $FW -J $T/r-src -F $T/resources.ap_ --extra-packages "$extra"
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r-src -name R.java)

# 4. Robolectric (binary resources mode) finds the app through this file on the class path
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.ralvero.app
P
