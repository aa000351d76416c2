#!/usr/bin/env bash
# Links src/main/res, the manifest and the assets into target/app.apk with aapt2,
# keeping every resource id equal to the given src/main/java/cn/jalnevo/R.java.
# Usage: build/link-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/res
rm -rf "$out" && mkdir -p "$out"
# stable ids from R.java: "cn.jalnevo:type/name = 0x7f......"
# style names that start in capitals are dotted names
awk '/static final class/ { type = $5 }
     /static final int [a-zA-Z_0-9]+ *= *0x/ {
       split($0, a, "int "); split(a[2], b, "="); name = b[1]; gsub(/ /, "", name)
       val = b[2]; gsub(/[ ;]/, "", val)
       if (type == "styleable") next
       if (type == "style" && name ~ /^[A-Z]/) gsub(/_/, ".", name)   # Theme_App_Common is Theme.App.Common
       print "cn.jalnevo:" type "/" name " = " val }' \
  src/main/java/cn/jalnevo/R.java > "$out/stable-ids.txt"
aapt2 compile --dir src/main/res -o "$out/compiled.zip"
aapt2 link -o target/app.apk -I "$1" --manifest src/main/AndroidManifest.xml \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) --stable-ids "$out/stable-ids.txt" --auto-add-overlay "$out/compiled.zip"
