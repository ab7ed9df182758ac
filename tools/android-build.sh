#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the classes of each AAR that
# maven-dependency-plugin copied to target/aar-files on the class path (target/classes), links the
# app's resources with the libraries' through Debian's aapt (R.java and the resources APK) and
# tells Robolectric where they are.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/aapt"
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res" -S "$root/stubs/ucrop/res")
packages=(com.yalantis.ucrop)
for file in "$target"/aar-files/*.aar; do
  name="$(basename "$file" .aar)"
  aar="$target/aars/$name/"
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt reads no <id name="…"/> shorthand: rewritten in the unpacked copy.
    find "$aar/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "${aar}res")
  fi
  pkg="$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && packages+=("$pkg")
done

# Debian's framework (API 29) lacks android:lStar, which androidx.core uses: a framework extension
# declares that one public attribute.
ext="$target/framework-ext"
mkdir -p "$ext/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$ext/AndroidManifest.xml"
cat > "$ext/res/values/public.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
# aapt warns, for each lookup, that the extension's attr lies past the framework's own entries.
quiet() { "$@" 2>&1 | { grep -vE "beyond type entryCount|entry count inconsistent" || true; }; }
quiet aapt package -f -x -M "$ext/AndroidManifest.xml" -S "$ext/res" -I "$framework" -F "$target/framework-ext.apk"

quiet aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -I "$target/framework-ext.apk" \
  -J "$gen" -F "$target/resources.apk"

# The build's view of src/main/java, as links: the older output of Room's processor stays out.
rm -rf "$target/main-src" && cp -rs "$root/src/main/java" "$target/main-src"
rm "$target/main-src/com/velnevan/pdb/data/PdbDatabase_Impl.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.velnevan.pdb
EOF
