#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before Kotlin compiles, run by Maven in
# generate-sources after maven-dependency-plugin listed the AAR files in <build>/aar-{main,test}.path:
#  - each AAR's classes.jar and libs/*.jar into <build>/classes (test ones into <build>/test-classes);
#  - the R classes, made by Debian's aapt2 from every AAR's res and src/main/res and linked against
#    the framework's resources, compiled into <build>/classes (the test libraries' into test-classes);
#  - the merged manifest, resources.ap_ and com/android/tools/test_config.properties, which Robolectric reads.
# Usage: scripts/android-prep.sh <build directory>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$(mkdir -p "$1" && cd "$1" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$root/src/main/AndroidManifest.xml
stamp=$out/android-prep.stamp

# Nothing to do when nothing it reads changed since the last run.
if [ -f "$stamp" ] && [ -z "$(find "$root/pom.xml" "$0" "$manifest" "$root/src/main/res" -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
for tool in aapt2 unzip javac; do command -v $tool >/dev/null || { echo "android-prep: $tool is missing (apt-get install aapt unzip)" >&2; exit 1; }; done
[ -f "$framework" ] || { echo "android-prep: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }

work=$out/android
rm -rf "$work" && mkdir -p "$work/aar" "$work/flat" "$work/r"
mkdir -p "$out/classes" "$out/test-classes"
links=() packages=() test_packages=()
for scope in main test; do
  dest=$out/classes; [ $scope = test ] && dest=$out/test-classes
  for file in $(tr ':' ' ' <"$out/aar-$scope.path"); do
    name=$(basename "$file" .aar); aar=$work/aar/$name
    unzip -qo "$file" -d "$aar"
    for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ -d "$aar/res" ] && [ -n "$(find "$aar/res" -type f -print -quit)" ]; then
      # framework-res.apk is API 29 and lacks android:lStar (API 31), which androidx.core names.
      { grep -rlZ 'android:lStar' "$aar/res" || true; } | xargs -0r sed -i '/android:lStar/d'
      aapt2 compile --dir "$aar/res" -o "$work/flat/$name.zip"
      links+=(-R "$work/flat/$name.zip")
    fi
    if [ -s "$aar/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
      packages+=("$pkg")
      [ $scope = test ] && test_packages+=("$pkg")
    fi
  done
  # Multi-release and module descriptors of the unpacked jars don't belong in a class directory.
  rm -rf "$dest/module-info.class" "$dest/META-INF/versions"
done

aapt2 compile --dir "$root/src/main/res" -o "$work/flat/app.zip"
# The manifest the tests run with: the app's, with ui-test-manifest's components merged in as the
# Android build merges them (it declares the ComponentActivity that Compose tests start).
merged=$out/AndroidManifest.xml
for lib in "$work"/aar/ui-test-manifest-*/AndroidManifest.xml; do
  [ -f "$lib" ] && sed -n '/<application>/,/<\/application>/{//!p}' "$lib"
done >"$work/test-components.xml"
awk -v f="$work/test-components.xml" '/<\/application>/ { while ((getline l < f) > 0) print l } { print }' "$manifest" >"$merged"
# framework-res.apk (API 29) doesn't know foregroundServiceType="microphone" (API 30): the link reads a
# copy without it; Robolectric reads the merged manifest itself.
sed 's/android:foregroundServiceType="[^"]*"//' "$merged" >"$work/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt2 link -I "$framework" --manifest "$work/AndroidManifest.xml" --auto-add-overlay \
  "${links[@]}" -R "$work/flat/app.zip" --java "$work/r" --extra-packages "$extra" -o "$out/resources.ap_"

main_r=() test_r=()
while IFS= read -r file; do
  pkg=$(sed -n 's/^package \(.*\);/\1/p' "$file" | head -n 1)
  if printf '%s\n' "${test_packages[@]}" | grep -qxF "$pkg"; then test_r+=("$file"); else main_r+=("$file"); fi
done < <(find "$work/r" -name R.java)
javac -nowarn -encoding UTF-8 --release 17 -d "$out/classes" "${main_r[@]}"
[ ${#test_r[@]} -eq 0 ] || javac -nowarn -encoding UTF-8 --release 17 -d "$out/test-classes" "${test_r[@]}"

mkdir -p "$out/test-classes/com/android/tools"
cat >"$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$merged
android_resource_apk=$out/resources.ap_
android_custom_package=cl.fendadex.rec
EOF
touch "$stamp"
