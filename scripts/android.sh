#!/usr/bin/env bash
# Puts one fixed set of androidx AARs (Compose) on Maven's class paths, unpacked into target/classes, and builds R and
# target/res.apk (read by Robolectric) with aapt.
set -euo pipefail
out=target/android
[ -f $out/done ] && exit 0
rm -rf $out && mkdir -p $out/r target/classes/com/android/tools
for a in androidx.activity:activity{,-compose}:1.8.2 androidx.annotation:annotation-jvm:1.9.1:jar \
    androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0 \
    androidx.collection:collection-jvm:1.5.0:jar androidx.compose.animation:animation{,-core}-android:1.12.1 \
    androidx.compose.foundation:foundation{,-layout}-android:1.12.1 androidx.compose.material3:material3-android:1.4.0 \
    androidx.compose.material:material-icons-{core,extended}-android:1.7.8 \
    androidx.compose.material:material-ripple-android:1.12.1 \
    androidx.compose.runtime:runtime{,-annotation,-retain,-saveable}-android:1.12.1 \
    androidx.compose.ui:ui{,-geometry,-graphics,-test,-test-junit4,-text,-unit,-util}-android:1.12.1 \
    androidx.core:core{,-ktx}:1.16.0 androidx.core:core-viewtree:1.0.0 \
    androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.4.0 \
    androidx.graphics:graphics-path:1.0.1 androidx.lifecycle:lifecycle-common-jvm:2.9.4:jar \
    androidx.lifecycle:lifecycle-{runtime,runtime-compose,viewmodel,viewmodel-savedstate}-android:2.9.4 \
    androidx.savedstate:savedstate{,-compose}-android:1.3.2 \
    androidx.test.espresso:espresso-{core:3.5.0,idling-resource:3.7.0} androidx.test:{core:1.5.0,monitor:1.8.0} \
    androidx.tracing:tracing:1.2.0 org.hamcrest:hamcrest-library:1.3:jar; do
  [[ $a == *:jar ]] && echo "$a" || echo "$a:aar"
done | xargs -P 4 -I{} mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact={} \
  -DoutputDirectory=$out/lib -Dmaven.repo.local="$1"

res=() packages=()
for f in $out/lib/*; do
  if [[ $f != *.aar ]]; then unzip -qo "$f" -d target/classes; continue; fi
  d=${f%.aar} && unzip -qo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $out/r -F target/res.apk
find $out/r -name R.java -exec javac -nowarn -d target/classes {} +
echo "android_resource_apk=$PWD/target/res.apk" >target/classes/com/android/tools/test_config.properties
touch $out/done
