#!/usr/bin/env bash
# Unpacks the androidx aars copied to $1 (their classes into $2/classes, their res/ into $2/aar)
# and builds the app's resources with Debian's aapt: $2/resources.ap_, the R sources of the app
# and of each androidx package, and the test_config.properties that Robolectric reads.
set -e
aars=$1
target=$2
main=$(cd "$(dirname "$0")/../src/main" && pwd)
res=(-S "$main/res")
packages=()
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
	dir=$target/aar/$(basename "$aar" .aar)
	rm -rf "$dir"
	unzip -q "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
	done
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	if [ -d "$dir/res" ]; then
		# aapt 1 reads neither <id name=""/> nor attributes newer than its framework (lStar, API 31).
		find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
			-e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
			-e 's|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' {} +
		res+=(-S "$dir/res")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.clixon.across.android.AcrossClient
PROPS
