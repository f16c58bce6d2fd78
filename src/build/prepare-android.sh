#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml). Needs aapt and unzip (Debian: aapt,
# android-framework-res, unzip) and a JDK.
#  1. explodes every AAR that maven-dependency-plugin copied to target/aar/{main,test}/*.aar and unzips its
#     classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test-only AARs)
#  2. aapt over src/main/res + the res/ of every main AAR: R.java for the app (in R_PACKAGE) and for every
#     library package (--extra-packages), plus the resources apk that Robolectric loads (test_config.properties)
# usage: prepare-android.sh BASEDIR BUILD_DIR FRAMEWORK_APK R_PACKAGE
set -euo pipefail
BASEDIR=$1; BUILD=$2; FRAMEWORK=$3; RPKG=$4
AAR=$BUILD/aar; RDIR=$BUILD/generated-sources/r; APK=$BUILD/app-resources.ap_
mkdir -p "$BUILD/classes" "$BUILD/test-classes" "$RDIR"

explode() {  # $1 = main|test, $2 = classes dir
  local scope=$1 out=$2 a name x j
  [ -d "$AAR/$scope" ] || return 0
  for a in "$AAR/$scope"/*.aar; do
    [ -e "$a" ] || continue
    name=$(basename "$a" .aar); x=$AAR/exploded-$scope/$name
    if [ ! -e "$x/.done" ] || [ "$a" -nt "$x/.done" ]; then
      rm -rf "$x"; mkdir -p "$x"
      unzip -qq -o "$a" -d "$x"
      for j in "$x/classes.jar" "$x"/libs/*.jar; do
        if [ -e "$j" ]; then unzip -qq -o "$j" -d "$out"; fi
      done
      # a module-info.class in target/classes would make surefire use the module path
      rm -rf "$out/module-info.class" "$out/META-INF/versions"
      # aapt (v1) does not know the aapt2 shorthand <id name="x"/> found in AAR values
      if [ -d "$x/res" ]; then
        find "$x/res" -path '*/values*' -name '*.xml' -exec \
          sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' {} +
      fi
      touch "$x/.done"
    fi
  done
}
explode main "$BUILD/classes"
explode test "$BUILD/test-classes"

# library resources: -S res/ of every main AAR that has resources (after the app's own: first -S wins);
# --extra-packages: the package of every AAR whose code reads an R class (it has res/ or a non-empty R.txt)
args=(); pkgs=()
for x in "$AAR"/exploded-main/*/; do
  x=${x%/}; has_res=; has_r=
  if [ -d "$x/res" ] && [ -n "$(find "$x/res" -type f | head -1)" ]; then has_res=1; args+=(-S "$x/res"); fi
  if [ -s "$x/R.txt" ]; then has_r=1; fi
  if [ -n "$has_res$has_r" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    case " ${pkgs[*]:-} $RPKG " in *" $p "*) ;; *) if [ -n "$p" ]; then pkgs+=("$p"); fi ;; esac
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:-}")

assets=(); if [ -d "$BASEDIR/src/main/assets" ]; then assets=(-A "$BASEDIR/src/main/assets"); fi
# library assets (the date picker's font), which the Android build merges into the app's assets too
for x in "$AAR"/exploded-main/*/assets; do
  if [ -n "$(find "$x" -type f 2>/dev/null | head -1)" ]; then assets+=(-A "$x"); fi
done

aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" ${assets[@]+"${assets[@]}"} \
  -S "$BASEDIR/src/main/res" ${args[@]+"${args[@]}"} \
  -I "$FRAMEWORK" --custom-package "$RPKG" \
  ${extra:+--extra-packages "$extra"} \
  -J "$RDIR" -F "$APK"
# aapt also writes a Manifest class for the declared permissions into the R package; the program has its own
rm -f "$RDIR/${RPKG//.//}/Manifest.java"
