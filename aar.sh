# Unzips each AAR's classes into target/classes and makes R and the resources APK with Debian's aapt.
cd target;mkdir -p g
for f in dependency/*.aar;do unzip -qo $f -d $f.d;unzip -qo $f.d/classes.jar -d classes;done
sed -i 's/<id /<item type="id" /;s/<attr format="[^"]*" name="android:/<attr name="android:/g' dependency/*.d/res/values*/*.xml
sed -i 's|"@id/|"@+id/|g' dependency/*.d/res/layout*/*.xml
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res `printf " -S %s" dependency/*.d/res` -I /usr/share/android-framework-res/framework-res.apk -F r.apk -J g --extra-packages `grep -ho 'package="[^"]*' dependency/*.d/AndroidManifest.xml|cut -c10-|paste -sd:`&&javac -nowarn -d classes `find g -name R.java`
