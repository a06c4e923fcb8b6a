# Turns hand-kept R.java files (decompiled, fixed numeric ids) into aapt <public> lines,
# so that aapt assigns exactly those ids.
# usage: awk -v names=STYLE_NAMES.txt -v table=R.txt -f pin-ids.awk R1.java R2.java > public.xml
#   STYLE_NAMES.txt: real style names (with dots), one per line; R.txt: aapt symbol table of a
#   first run, used to skip ids for resources that the current res set does not define.
BEGIN {
  while ((getline l < names) > 0) { k = l; gsub(/\./, "_", k); style[k] = l }
  while ((getline l < table) > 0) { split(l, f, " "); if (f[1] == "int") have[f[2] "/" f[3]] = 1 }
  print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"
}
/static final class [a-z_]+/ { t = $0; sub(/.*class /, "", t); sub(/[ {].*/, "", t); next }
t != "styleable" && /public static (final )?int [A-Za-z0-9_]+ *= *-?[0-9]+ *;/ {
  s = $0; sub(/.*int /, "", s); split(s, kv, /[ =;]+/)
  key = t "/" kv[1]
  if (key in done) next
  done[key] = 1
  if (!(key in have)) { printf "pin-ids: %s not defined by any res dir, not pinned\n", key > "/dev/stderr"; next }
  if (t == "attr" || int(kv[2] / 65536) % 256 == 1) {   # aapt v1: attr must be type 0x01
    printf "pin-ids: %s=0x%08x cannot be pinned with aapt v1 (attr type is always 0x01)\n", key, kv[2] > "/dev/stderr"; next }
  n = kv[1]; if (t == "style" && (n in style)) n = style[n]
  # aapt v1 reads public.xml before layouts, so an id that only a layout's "@+id/" makes is defined here too
  if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
  printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, kv[2]
}
END { print "</resources>" }
