#!/usr/bin/env bash
# Build step, run by pom.xml in validate: unpacks every AAR dependency, puts its classes in
# target/classes and runs aapt over the app's resources and theirs, giving R and target/app.apk.
# Argument: the target directory, where antrun wrote dependencies.properties (maven.dependency.*.path).
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r"
res=(-S src/main/res) packages=()
for aar in $(grep -o '=.*\.aar$' "$target/dependencies.properties" | cut -c2-); do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/app.apk"
