#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for here: puts the classes of each AAR on the
# class path (target/classes), builds the resources with Debian's aapt into target/resources.ap_ (read
# by Robolectric) and writes the libraries' R classes to target/generated-sources/r. The app keeps its
# own R.java, whose ids res/values/public.xml pins.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/android
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$gen" "$target/resources.ap_"
mkdir -p "$work/aar" "$work/ids/values" "$work/lstar/res/values" "$gen" "$target/classes"

packages=()
resdirs=()
IFS=":" read -ra jars < "$target/classpath.txt" || true
for aar in "${jars[@]}"; do
    [[ $aar == *.aar ]] || continue
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d "$target/classes"
    done
    if [[ -d $dir/res ]]; then
        # Folders for releases above the framework's API 29 are left out.
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#(name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" name="\1">\2</item>#g' {} +
        resdirs+=(-S "$dir/res")
    fi
    if [[ -d $dir/res || -s $dir/R.txt ]]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

# Some libraries use ids before their @+id: declare every one of them.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$work/aar" | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$work/ids/values/ids.xml"

# framework-res.apk (API 29) lacks android:attr/lStar, which androidx.core uses: a second package named
# android gives it, with its id in android-all (android.R.attr.lStar = 0x01010647).
cat > "$work/lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
cat > "$work/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$framework" \
    -F "$work/lstar.apk"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -S "$work/ids" \
    -A src/main/assets -I "$framework" -I "$work/lstar.apk" --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_" 2>&1 | grep -v 'ResourceType W' || true
[[ -f $target/resources.ap_ ]]

# The app's own R.java stays; the libraries' R classes lose their javadoc to compile faster.
rm -f "$gen/com/example/icecastplayer/R.java"
find "$gen" -name R.java -exec perl -0pi -e 's#/\*\*.*?\*/##gs' {} +
