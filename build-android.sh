#!/usr/bin/env bash
# Android step of a Maven + Kotlin + Robolectric build (no Android SDK, no Gradle).
# Run by exec-maven-plugin in the generate-sources phase:
#
#   build-android.sh <basedir> <build-dir> <all-aars.txt> <main-aars.txt>
#
# The two lists are written by maven-dependency-plugin:build-classpath with includeTypes=aar:
# <all-aars.txt> = every resolved .aar (all scopes, in Maven's graph order),
# <main-aars.txt> = the compile/runtime-scope ones. Both ':'-separated.
#
# What it does:
#  1. unpacks every AAR into <build-dir>/aars/<file-name>/ and copies its classes.jar and libs/*.jar
#     contents into <build-dir>/classes (main AARs: that directory is the project output directory,
#     hence on the Kotlin/javac compile class path and on the surefire class path) or into
#     <build-dir>/test-classes (test-scope AARs such as androidx.test:monitor from Robolectric);
#  2. runs Debian's aapt (v1) once over src/main/res + every AAR's res/, linked against
#     framework-res.apk (API 29), writing R.java for the app package and for every library package
#     whose R class is referenced by library bytecode (--extra-packages), and the packaged resources
#     <build-dir>/resources.ap_ (binary manifest + resources.arsc + compiled XML + assets);
#  3. writes com/android/tools/test_config.properties into
#     <build-dir>/generated-test-resources/android (added as a test resource by the pom), which
#     Robolectric's RobolectricTestRunner reads (keys android_merged_manifest, android_resource_apk,
#     android_custom_package).
set -euo pipefail

BASEDIR=$1
TARGET=$2
ALL_LIST=$3
MAIN_LIST=$4
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
AARS=$TARGET/aars
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes
WORK=$TARGET/android-res
STAGED_RES=$WORK/app-res
ASSETS=$WORK/assets
GEN=$TARGET/generated-sources/aapt
TESTRES=$TARGET/generated-test-resources/android
APK=$TARGET/resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

unzip_to() { # <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

manifest_package() { # <AndroidManifest.xml> -> package attribute of <manifest>
  tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'
}

# aapt2-era syntax in library values that aapt v1 rejects:
#  <id name="x"/>                      -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  <attr format="f" name="android:x"/> -> <attr name="android:x"/>    (v1 takes it as a redefinition:
#                                                                       'Attribute "android:x" has already been defined')
aapt1_compat() { # <res dir>
  find "$1" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
    -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g'
}

rm -rf "$AARS" "$GEN" "$TESTRES" "$WORK" "$APK"
mkdir -p "$AARS" "$GEN" "$CLASSES" "$TEST_CLASSES" "$TESTRES/com/android/tools" "$STAGED_RES" "$ASSETS"

APP_PKG=$(manifest_package "$MANIFEST")
[ -n "$APP_PKG" ] || { echo "no package= in $MANIFEST" >&2; exit 1; }

IFS=: read -r -a AAR_FILES < "$ALL_LIST" || true
IFS=: read -r -a MAIN_AARS < "$MAIN_LIST" || true
declare -A IS_MAIN=()
for f in "${MAIN_AARS[@]}"; do [ -n "$f" ] && IS_MAIN[$f]=1; done

# --- 1. AARs: classes, res, assets, package names --------------------------------------------
RES_ARGS=()
PKGS=()
N=0
for aar in "${AAR_FILES[@]}"; do
  [ -n "$aar" ] || continue
  N=$((N + 1))
  dir=$AARS/$(basename "$aar" .aar)
  unzip_to "$aar" "$dir"
  [ -f "$dir/classes.jar" ] && unzip_to "$dir/classes.jar" "$dir/classes"
  for j in "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip_to "$j" "$dir/classes"
  done
  if [ -d "$dir/classes" ]; then
    rm -f "$dir/classes/META-INF/MANIFEST.MF"
    if [ -n "${IS_MAIN[$aar]:-}" ]; then cp -a "$dir/classes/." "$CLASSES/"
    else cp -a "$dir/classes/." "$TEST_CLASSES/"; fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt1_compat "$dir/res"
    RES_ARGS+=(-S "$dir/res")
  fi
  [ -d "$dir/assets" ] && cp -a "$dir/assets/." "$ASSETS/"
  pkg=$(manifest_package "$dir/AndroidManifest.xml")
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
[ -d "$APP_ASSETS" ] && cp -a "$APP_ASSETS/." "$ASSETS/"

# R classes referenced by library bytecode (constant-pool strings such as androidx/appcompat/R$attr);
# an R.java is generated for each such library package.
USED_R=$(grep -rhoaE '[A-Za-z0-9_/]+/R\$[a-z]+' "$AARS"/*/classes 2>/dev/null \
  | sed 's#/R\$.*##; s#/#.#g' | sort -u || true)
EXTRA=$(comm -12 <(printf '%s\n' "${PKGS[@]}" | sort -u) <(printf '%s\n' "$USED_R") \
  | grep -vx "$APP_PKG" | paste -sd: - || true)
# the app's shared code (StreamPlayer, EskaApiClient) uses pl.seldarel.shared.R
EXTRA=${EXTRA:+$EXTRA:}pl.seldarel.shared

# --- 2. the app's res/, staged for aapt v1 ------------------------------------------------------
NAV_NAMES=()
if [ -d "$APP_RES" ]; then
  cp -a "$APP_RES/." "$STAGED_RES/"
  # aapt v1 has no res/navigation type ("invalid resource directory name"): move navigation[-q]/
  # to xml[-q]/ and rewrite @navigation/ to @xml/. R.navigation is added back below as aliases.
  for navdir in "$STAGED_RES"/navigation "$STAGED_RES"/navigation-*; do
    [ -d "$navdir" ] || continue
    xmldir=$STAGED_RES/xml${navdir#"$STAGED_RES"/navigation}
    mkdir -p "$xmldir"
    for f in "$navdir"/*.xml; do
      [ -f "$f" ] || continue
      b=$(basename "$f")
      [ -e "$xmldir/$b" ] && { echo "res clash: navigation/$b and xml/$b" >&2; exit 1; }
      mv "$f" "$xmldir/$b"
      NAV_NAMES+=("${b%.xml}")
    done
    rmdir "$navdir"
  done
  { grep -rlF '@navigation/' "$STAGED_RES" || true; } | xargs -r sed -i 's#@navigation/#@xml/#g'
  # aapt v1 assigns ids in one pass: a forward reference "@id/x" before "@+id/x" (e.g.
  # app:startDestination, app:destination, constraint targets) fails with "No resource found".
  # "@+id/x" names the same id.
  find "$STAGED_RES" -type f -name '*.xml' ! -path '*/values*/*' -print0 \
    | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
fi

# --- 3. aapt ---------------------------------------------------------------------------------
# With several -S the first one wins on a clash: the app's res, then libraries in Maven's order.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$STAGED_RES" "${RES_ARGS[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$APK" \
  ${EXTRA:+--extra-packages "$EXTRA"}

if [ ${#NAV_NAMES[@]} -gt 0 ]; then
  RJAVA=$GEN/${APP_PKG//.//}/R.java
  sed -i '$ d' "$RJAVA"   # drop the closing brace of class R
  {
    echo "    public static final class navigation {"
    for n in $(printf '%s\n' "${NAV_NAMES[@]}" | sort -u); do
      echo "        public static final int $n = xml.$n;"
    done
    echo "    }"
    echo "}"
  } >> "$RJAVA"
fi

# --- 4. Robolectric build-system config ----------------------------------------------------------
cat > "$TESTRES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF

echo "android: $N AARs (${#MAIN_AARS[@]} main), R.java for $APP_PKG + ${EXTRA//:/ }"
echo "android: $APK"
