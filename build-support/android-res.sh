#!/usr/bin/env bash
# Compile Android resources with Debian's aapt (v1), without an Android SDK.
#
# Inputs (environment, set by exec-maven-plugin in pom.xml):
#   AAPT            aapt executable              (Debian package: aapt)
#   FRAMEWORK_RES   framework-res.apk, API 29    (Debian package: android-framework-res)
#   BASEDIR         project base directory
#   AAR_FILES       AARs copied by maven-dependency-plugin:copy: $AAR_FILES/main/*.aar, $AAR_FILES/test/*.aar
#   AAR_DIR         where each AAR is unzipped, one folder per AAR
#   CLASSES_DIR     target/classes: receives the classes of the main AARs
#   TEST_CLASSES_DIR target/test-classes: receives the classes of the test-only AARs
#   OUT_DIR         work folder: sanitized AAR res, resources.ap_, R.txt
#   R_OUT           generated R.java sources (compile source root)
#   TEST_CONFIG_OUT test resource root for com/android/tools/test_config.properties
# Optional: R_CHECK (committed R.java files to check, relative to JAVA_SRC), MANIFEST, RES, JAVA_SRC, ASSETS (defaults: src/main/AndroidManifest.xml, src/main/res, src/main/java, src/main/assets)
#
# Outputs:
#   $OUT_DIR/resources.ap_      compiled resources + manifest (what Robolectric loads)
#   $OUT_DIR/R.txt              every symbol with its id
#   $R_OUT/**/R.java            R classes for every AAR package with symbols (from its R.txt), and
#                               for the manifest package; NOT for a package whose R.java is
#                               committed under src/main/java
#   $TEST_CONFIG_OUT/com/android/tools/test_config.properties
# The build fails when an id in a committed R.java differs from what aapt assigned
# (pin ids with <public type=".." name=".." id="0x7f......"/> in res/values/public.xml).
set -euo pipefail

AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
: "${BASEDIR:?}" "${AAR_FILES:?}" "${AAR_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
: "${OUT_DIR:?}" "${R_OUT:?}" "${TEST_CONFIG_OUT:?}"
MANIFEST=${MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}
RES=${RES:-$BASEDIR/src/main/res}
JAVA_SRC=${JAVA_SRC:-$BASEDIR/src/main/java}
ASSETS=${ASSETS:-$BASEDIR/src/main/assets}

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-res.sh: need Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# extract ZIP DIR: unzip if present (Debian's image has it), else the JDK's jar tool
extract() {
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    unzip -qo "$1" -d "$2"
  else
    local file; file=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
    (cd "$2" && jar xf "$file")
  fi
}

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PACKAGE=$(manifest_package "$MANIFEST")

rm -rf "$AAR_DIR" "$OUT_DIR" "$R_OUT" "$TEST_CONFIG_OUT"
mkdir -p "$AAR_DIR" "$OUT_DIR/libres" "$OUT_DIR/ids/values" "$OUT_DIR/r" "$R_OUT" "$TEST_CONFIG_OUT/com/android/tools"

# 0. AARs: unzip each; its classes.jar (and libs/*.jar) -> target/classes or target/test-classes.
#    (An AAR never goes on a Maven class path; javac, kotlinc, surefire and exec:java all see
#    the output directories.)
for kind in main test; do
  dest=$CLASSES_DIR; [ "$kind" = test ] && dest=$TEST_CLASSES_DIR
  for aar in "$AAR_FILES/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    extract "$aar" "$AAR_DIR/$name"
    for jar in "$AAR_DIR/$name/classes.jar" "$AAR_DIR/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" "$dest"; fi
    done
    if [ "$kind" = test ]; then rm -rf "$AAR_DIR/$name/res"; fi   # test-only AARs add no resources
  done
done
# the AARs' META-INF/MANIFEST.MF would shadow nothing useful
rm -f "$CLASSES_DIR/META-INF/MANIFEST.MF" "$TEST_CLASSES_DIR/META-INF/MANIFEST.MF"

# 1. AAR res folders, copied and made digestible for aapt v1:
#    - <id name="x"/>                      -> <item type="id" name="x"/>   (aapt v1 knows no <id> tag)
#    - <attr name="android:x" format=".."/> -> no format                  (aapt v1: "already defined")
#    Order: a library's R.txt lists its dependencies' symbols too, so the one with the most
#    symbols comes first; with aapt v1 the first -S that defines a resource wins (app res first).
S_ARGS=()
while read -r _count name; do
  src="$AAR_DIR/$name"
  cp -r "$src/res" "$OUT_DIR/libres/$name"
  find "$OUT_DIR/libres/$name" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  S_ARGS+=(-S "$OUT_DIR/libres/$name")
done < <(for d in "$AAR_DIR"/*/; do
           d=${d%/}; [ -d "$d/res" ] || continue
           n=0; [ -f "$d/R.txt" ] && n=$(wc -l < "$d/R.txt")
           echo "$n $(basename "$d")"
         done | sort -k1,1nr -k2,2)

# 2. aapt v1 rejects "@id/x" before the "@+id/x" that creates it (library layouts do that):
#    declare every @+id up front.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$RES" "$OUT_DIR/libres" 2>/dev/null | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$OUT_DIR/ids/values/ids.xml"

# 3. Compile. The app's res/ is the main folder: its values/public.xml pins ids.
A_ARGS=()
if [ -d "$ASSETS" ]; then A_ARGS=(-A "$ASSETS"); fi
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$RES" -S "$OUT_DIR/ids" "${S_ARGS[@]}" \
  "${A_ARGS[@]}" \
  -J "$OUT_DIR/r" \
  --output-text-symbols "$OUT_DIR" \
  -F "$OUT_DIR/resources.ap_"

# 4. Committed R.java files: never regenerate them, but check every id of those named in R_CHECK
#    (paths under JAVA_SRC; the others are used by no code and name no resource of ours).
committed=$(grep -rl --include=R.java -E '^\s*public (static )?final class R\b' "$JAVA_SRC" 2>/dev/null || true)
status=0
for f in ${R_CHECK:-}; do
  f=$JAVA_SRC/$f
  awk -v file="$f" -v symbols="$OUT_DIR/R.txt" '
    BEGIN {
      while ((getline line < symbols) > 0) {
        split(line, p, " ")
        if (p[1] != "int") continue
        v = p[4]
        id[p[2] "/" p[3]] = (v ~ /^0[xX]/) ? tolower(v) : sprintf("0x%08x", v + 0)
      }
    }
    match($0, /class [A-Za-z_]+[[:space:]]*\{/) {
      type = substr($0, RSTART + 6); sub(/[^A-Za-z_].*/, "", type)
    }
    /static (final )?int [A-Za-z0-9_]+ *= *[0-9xXa-fA-F]+ *;/ {
      line = $0
      sub(/.*int /, "", line); sub(/;.*/, "", line); gsub(/ /, "", line)
      split(line, kv, "=")
      v = kv[2]
      if (v ~ /^0[xX]/) hex = tolower(v); else hex = sprintf("0x%08x", v + 0)
      key = type "/" kv[1]
      if (!(key in id)) { printf "%s: %s.%s = %s: no such resource\n", file, type, kv[1], hex; bad = 1 }
      else if (id[key] != hex) { printf "%s: %s.%s = %s but aapt assigned %s (pin it in res/values/public.xml)\n", file, type, kv[1], hex, id[key]; bad = 1 }
    }
    END { exit bad }' "$f" >&2 || status=1
done
[ "$status" = 0 ] || { echo "android-res.sh: committed R.java ids do not match the compiled resources" >&2; exit 1; }

# 5. R classes for the AAR packages, as the Android Gradle plugin makes them: each holds the
#    symbols of that AAR's own R.txt (its resources and its dependencies'), with the ids aapt
#    assigned here ($OUT_DIR/R.txt). (aapt's own --extra-packages output puts every symbol in
#    every package: ~36,000 lines each.) Packages with a committed R.java are skipped.
committed_packages="|"
for f in $committed; do
  committed_packages="$committed_packages$(sed -n 's/^[[:space:]]*package[[:space:]]\{1,\}\([A-Za-z0-9_.]*\).*/\1/p' "$f" | head -n1)|"
done
for d in "$AAR_DIR"/*/; do
  d=${d%/}
  [ -s "$d/R.txt" ] || continue
  pkg=$(manifest_package "$d/AndroidManifest.xml")
  case "$committed_packages" in *"|$pkg|"*) continue ;; esac
  out="$R_OUT/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR {                       # the app-wide R.txt: final ids
      if ($1 == "int") val[$2 "/" $3] = $4
      else if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[$3] = v }
      next
    }
    {                                 # this AAR R.txt: which symbols
      type = $2; name = $3
      if (!(type in seen)) { seen[type] = 1; order[++ntypes] = type }
      if ($1 == "int[]") {
        if (!(name in arr)) next
        body[type] = body[type] "    public static final int[] " name " = " arr[name] ";\n"
      } else {
        if (!((type "/" name) in val)) next
        body[type] = body[type] "    public static final int " name " = " val[type "/" name] ";\n"
      }
    }
    END {
      printf "/* Generated by build-support/android-res.sh from the AAR R.txt and aapt ids. */\n"
      printf "package %s;\n\npublic final class R {\n  private R() {}\n", pkg
      for (i = 1; i <= ntypes; i++) {
        t = order[i]
        printf "\n  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, body[t]
      }
      printf "}\n"
    }' "$OUT_DIR/R.txt" "$d/R.txt" > "$out"
done

# The app package's own R (manifest package) only when no R.java for it is committed.
case "$committed_packages" in
  *"|$APP_PACKAGE|"*) ;;
  *) mkdir -p "$R_OUT/${APP_PACKAGE//.//}"
     cp "$OUT_DIR/r/${APP_PACKAGE//.//}/R.java" "$R_OUT/${APP_PACKAGE//.//}/R.java" ;;
esac

# 6. Robolectric's build-system API (read from the test class path).
cat > "$TEST_CONFIG_OUT/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT_DIR/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-res.sh: $OUT_DIR/resources.ap_ ($APP_PACKAGE; $(find "$R_OUT" -name R.java | wc -l) R classes generated)"
