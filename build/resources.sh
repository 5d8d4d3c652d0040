#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path, and makes R and the compiled
# resources with Debian's aapt. Run by Maven in generate-sources: build/resources.sh <target dir> <project dir>.
set -euo pipefail
target=$1
base=$2
aars=$target/aars
mkdir -p "$target/classes" "$aars/test-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

unpack() { # unpack <aar folder> <class output>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # exit 11: a jar that holds nothing but META-INF
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
  done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$aars/test-classes"

resources=() packages=()
for dir in "$aars"/main/*/; do
  if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
  -A "$base/src/main/assets" -0 mp3 -0 ogg -0 wav -0 m4a \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/aapt" -F "$target/app.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.normerio.billieeilishbestsongs
PROPS
