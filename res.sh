# Android steps Maven can't do, run by exec-maven-plugin before compilation:
# AARs (copied to target/dependency) -> classes into target/classes; aapt links the app's
# resources + the AARs' into target/app.apk (read by Robolectric) and R.java, compiled here.
set -e
cd target
S= P=
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
# aapt 10 knows neither the <id name=".."/> shorthand nor API 31's android:lStar (androidx.core >= 1.7)
find dependency -path '*/res/values*.xml' -exec sed -i -e 's#<id name=\("[^"]*"\)/>#<item type="id" name=\1/>#' -e 's/"android:lStar"/"android_lStar" format="float"/' {} +
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk --extra-packages ${P#:}
javac -d classes $(find r -name R.java)
