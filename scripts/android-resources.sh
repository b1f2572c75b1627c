#!/usr/bin/env bash
# Unpacks the AARs that Maven copied under target/aars, links the app's resources with theirs
# through Debian's aapt (R.java for the app and every library package, and the resource apk), and
# writes the test config that tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
shopt -s nullglob
target=$(realpath "${1:-target}")
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

res_dirs=()
packages=()
for aar in "$target"/aars/*/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        # aapt 1 does not know the short form <id name="x"/> that newer libraries use
        if [ -d "$dir/res" ]; then
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
        fi
    fi
    case "$dir" in "$target"/aars/main/*) ;; *) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_dirs[@]}" \
    -A "$root/src/main/assets" -I "$framework" \
    -J "$target/generated-sources/r" --custom-package alfanum.co.rs.alfanumtts.mne \
    --extra-packages "$extra" -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=alfanum.co.rs.alfanumtts.mne
PROPS
