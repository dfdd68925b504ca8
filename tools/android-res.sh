#!/bin/bash
# Android resource step of the plain-Maven build (no SDK, no Gradle), run at generate-sources after
# maven-dependency-plugin has copied the AARs into target/aar-files/{main,test}/.
#  0. unzip the AARs; 1. their classes.jar (+ libs/*.jar) -> target/classes or target/test-classes
#  2. aapt (Debian's, v1) -> target/android/resources.ap_, with the ids of tools/r-ids.txt pinned
#  3. fail unless aapt's table gives every existing resource of a hand-written R.java its id there;
#     copy aapt's R.java only for the library packages that the code uses and that have none
#  4. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "${1:-.}"
BASE=$(pwd)
T=$BASE/target
OUT=$T/android
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes" "$OUT"

# 0. unzip AARs (the test scope copies the main ones again: skip those)
rm -rf "$T/aar"
for scope in main test; do
  for a in "$T"/aar-files/$scope/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar)
    [ $scope = test ] && [ -f "$T/aar-files/main/$n.aar" ] && continue
    mkdir -p "$T/aar/$scope/$n" && unzip -qo "$a" -d "$T/aar/$scope/$n"
  done
done

# 1. library classes onto the compile/test class path
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for d in "$T"/aar/$scope/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
  done
done

# 1b. aapt2-only syntax that aapt v1 rejects: <id name="x"/> -> <item type="id" name="x"/>
find "$T"/aar/main/*/res -path '*/values*/*.xml' -print0 2>/dev/null | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# 2a. android:* attrs newer than the API-29 framework-res.apk (android:lStar, API 31), and
#     foregroundServiceType's newer flags (its -I comes first so that its definition wins)
aapt package -f -x -M "$BASE/tools/framework-extra/AndroidManifest.xml" \
  -S "$BASE/tools/framework-extra/res" -F "$OUT/framework-extra.apk"

res_args=(-S "$BASE/src/main/res")
[ -d "$BASE/stubs/res" ] && res_args+=(-S "$BASE/stubs/res")
pkgs=()
for d in "$T"/aar/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
handwritten=$(cd "$BASE/src/main/java" && find . -name R.java | sed 's#^\./##' | sort)
for f in $handwritten; do pkgs+=("$(dirname "$f" | tr / .)"); done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

run_aapt() {  # $1: first -S (pins) or empty
  rm -rf "$OUT/r-all" && mkdir -p "$OUT/r-all"
  aapt package -f --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
    ${1:+-S "$1"} "${res_args[@]}" -A "$BASE/src/main/assets" \
    -I "$OUT/framework-extra.apk" -I "$FRAMEWORK" -F "$OUT/resources.ap_" \
    -m -J "$OUT/r-all" --extra-packages "$extra" \
    2> >(grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' >&2)
}

# 2b. a first pass tells which resources exist; every id of tools/r-ids.txt is declared, the other
#     types are pinned where the resource exists, and tools/type-pins.xml keeps type 0x01 free
mkdir -p "$BASE/src/main/assets"
run_aapt "" 2>/dev/null || true
awk -f "$BASE/tools/r-ids.awk" "$OUT/r-all/com/bralebex/iptv/R.java" | sed 's/=.*//' | sort -u > "$OUT/exists.txt"
mkdir -p "$OUT/public-res/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  sed 's/=/ /' "$BASE/tools/r-ids.txt" | while read -r tn id; do
    [ "${tn%%/*}" = id ] && echo "    <item type=\"id\" name=\"${tn#*/}\" />"
    if [ "${tn%%/*}" = id ] || grep -qxF "$tn" "$OUT/exists.txt"; then
      echo "    <public type=\"${tn%%/*}\" name=\"${tn#*/}\" id=\"$id\" />"
    fi
  done
  sed -n '/<public /p' "$BASE/tools/type-pins.xml"
  echo '</resources>'; } > "$OUT/public-res/values/public.xml"
run_aapt "$OUT/public-res"

# 3a. every existing resource of a hand-written R.java must have there the id that aapt gives it
fail=0
for f in $handwritten; do
  awk -f "$BASE/tools/r-ids.awk" "$OUT/r-all/$f" | sort > "$OUT/ids.aapt"
  awk -f "$BASE/tools/r-ids.awk" "$BASE/src/main/java/$f" | sort | comm -23 - "$OUT/ids.aapt" |
    while IFS== read -r tn id; do grep -qxF "$tn" "$OUT/exists.txt" && echo "$tn=$id"; done > "$OUT/ids.bad" || true
  if [ -s "$OUT/ids.bad" ]; then
    echo "ERROR: ids in src/main/java/$f that aapt's table does not give:" >&2
    head -20 "$OUT/ids.bad" >&2; fail=1
  fi
done
[ $fail = 0 ] || exit 1

# 3b. aapt's R only for the packages whose R the code uses and that have no hand-written R
{ for j in "$T"/aar/main/*/classes.jar "$T"/aar/main/*/libs/*.jar; do
    [ -f "$j" ] && unzip -p "$j" '*.class' 2>/dev/null | grep -aoE '([a-z][a-z0-9_]*/)+R\$[a-z]+' || true
  done | sed -E 's#/R\$[a-z]+$##'
  grep -rhoE '\b([a-z_][a-z0-9_]*\.)+R\.[a-z]+\.' "$BASE/src/main/java" "$BASE/src/test/java" "$BASE/stubs/java" 2>/dev/null |
    sed -E 's#\.R\.[a-z]+\.$##; s#\.#/#g' || true
} | sort -u > "$OUT/r-needed.txt"
GEN=$T/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN"
while read -r p; do
  f=$p/R.java
  [ -f "$BASE/src/main/java/$f" ] && continue
  if [ -f "$OUT/r-all/$f" ]; then mkdir -p "$GEN/$p" && cp "$OUT/r-all/$f" "$GEN/$f"; fi
done < "$OUT/r-needed.txt"

# 4. Robolectric's build-system file (read from the test class path)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.bralebex.iptv
PROPS
