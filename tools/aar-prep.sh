#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin does with AARs, just enough for Robolectric:
#  1. classes.jar (+ libs/*.jar) of every AAR that maven-dependency-plugin copied to $AAR_DIR/{main,test}/
#     are extracted into target/classes (main) or target/test-classes (test-only AARs), where kotlinc,
#     javac and surefire find them.
#  2. aapt (1, Debian's) links the app's res + every library's res against framework-res.apk into
#     target/resources.ap_ (binary resources, what Robolectric loads) and writes R.java for com.example
#     and for every library package that has resources (same ids everywhere); javac compiles them.
#  3. target/test-classes/com/android/tools/test_config.properties tells Robolectric where apk and manifest are.
#  4. com.example.BuildConfig from the pom's properties, and target/main-src: the Kotlin sources kotlinc
#     compiles (src/main/java and the stand-ins stubs/firebase, stubs/livekit).
# Needs: JDK, aapt and android-framework-res (apt-get install aapt android-framework-res).
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
B=${BUILD_DIR:-$BASE/target}
A=${AAR_DIR:-$B/aar}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "aar-prep: need 'apt-get install aapt android-framework-res'" >&2; exit 1; }

# ---- 1. classes ---------------------------------------------------------------------------------------
unzip_to() {  # $1 = zip, $2 = dest dir, rest = entries to take (unzip patterns; default: all)
  local z=$1 d=$2; shift 2; mkdir -p "$d"
  if command -v unzip >/dev/null; then unzip -qo "$z" "$@" -d "$d" 2>/dev/null || [ $? = 11 ]   # 11: a pattern matched nothing
  else (cd "$d" && jar xf "$z" "${@%\*}"); fi                                                 # JDK fallback: no unzip needed
}
extract() {  # $1 = dir of .aar files, $2 = class dir, $3 = dir of .aar files to skip (already in main)
  mkdir -p "$2" "$A/x"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    local n; n=$(basename "$aar" .aar)
    [ -n "${3:-}" ] && [ -f "$3/$n.aar" ] && continue
    echo "$n" >> "$A/$(basename "$1").list"
    [ -f "$A/x/$n/.done" ] && [ "$A/x/$n/.done" -nt "$aar" ] && [ -f "$2/.aar-extracted" ] && continue
    rm -rf "$A/x/$n"; unzip_to "$aar" "$A/x/$n" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt
    for j in "$A/x/$n"/classes.jar "$A/x/$n"/libs/*.jar; do [ -f "$j" ] && unzip_to "$j" "$2"; done
    touch "$A/x/$n/.done"
  done
  touch "$2/.aar-extracted"
}
rm -f "$A/main.list" "$A/test.list"
extract "$A/main" "$B/classes"
extract "$A/test" "$B/test-classes" "$A/main"

# ---- 2. resources -------------------------------------------------------------------------------------
W=$B/aapt
rm -rf "$W"; mkdir -p "$W/libres" "$W/gen"
# public attributes the framework-res.apk (API 29) knows; library res naming newer ones (android:lStar, API 31)
# would not link, so those references are dropped from our copy of the library res.
aapt dump resources "$FW" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x40000000.*/\1/p' | sort -u > "$W/fw-attrs.txt"

res_args=(-S "$APP_RES")
pkgs=()
i=0
for n in $(cat "$A/main.list" "$A/test.list" 2>/dev/null); do
  d=$A/x/$n
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    i=$((i+1)); cp -r "$d/res" "$W/libres/$i"; res_args+=(-S "$W/libres/$i")
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
# drop android:X attributes that framework-res.apk does not have
grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$W/libres" 2>/dev/null \
  | sed -E 's/name="android:([A-Za-z0-9_]+)"/\1/; s/android:([A-Za-z0-9_]+)=/\1/' | sort -u > "$W/used-attrs.txt"
dropped=$(comm -23 "$W/used-attrs.txt" "$W/fw-attrs.txt")
for attr in $dropped; do
  echo "aar-prep: dropping android:$attr (newer than framework-res.apk) from library resources"
  grep -rlE "android:$attr\b" "$W/libres" | xargs -r sed -i -E \
    -e "s#<attr name=\"android:$attr\"[^>]*/>##g" \
    -e "s#<item name=\"android:$attr\">[^<]*</item>##g" \
    -e "s#android:$attr=\"[^\"]*\"##g"
done

# aapt1 knows <item type="id" name="x"/> but not the newer <id name="x"/> short form
grep -rlE '<id name=' "$W/libres" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)" | paste -sd: -)
asset_args=(); [ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" -I "$FW" \
  -J "$W/gen" --extra-packages "$extra" -F "$B/resources.ap_"
# library code still reads R.styleable.<S>_android_<attr> for a dropped attr: alias it to <S>_<attr> (the
# library's own app-namespace twin, e.g. ColorStateListItem_lStar) if one exists, so no NoSuchFieldError.
for attr in $dropped; do
  find "$W/gen" -name R.java | xargs sed -i -E "s#^( *)public static final int ([A-Za-z0-9_]+)_$attr = ([0-9]+);#&\n\1public static final int \2_android_$attr = \3;#"
done
cat > "$W/gen/com/example/BuildConfig.java" <<EOF
package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.example";
  public static final boolean LIVE_API = ${LIVE_API:-true};
  public static final String SUPABASE_URL = "${SUPABASE_URL:-http://localhost:54321}";
  public static final String SUPABASE_ANON_KEY = "${SUPABASE_ANON_KEY:-}";
  public static final String ONBOARD_URL = "${ONBOARD_URL:-http://localhost:54321/api/onboard}";
}
EOF
javac -nowarn -encoding UTF-8 -d "$B/classes" $(find "$W/gen" -name '*.java')

# ---- 4. the sources kotlinc compiles ------------------------------------------------------------------
S=$B/main-src
rm -rf "$S"; mkdir -p "$S"
for d in "$BASE/src/main/java" "$BASE/stubs/firebase" "$BASE/stubs/livekit"; do [ -d "$d" ] && cp -r "$d/." "$S/"; done

# ---- 3. Robolectric's view of the "merged" app ---------------------------------------------------------
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$B/resources.ap_
android_merged_manifest=$MANIFEST
android_merged_assets=$APP_ASSETS
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EOF
echo "aar-prep: $(cat "$A/main.list" "$A/test.list" | wc -l) AARs, R for $(( $(echo "$extra" | tr ':' '\n' | wc -l) + 1 )) packages"
