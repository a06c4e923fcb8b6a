#!/usr/bin/env bash
# Stages the sources that compile: every file under SRC except those matched by a pattern in EXCLUDES,
# copied to DEST (kotlinc and javac read DEST, never SRC).
# EXCLUDES: one pattern a line, relative to SRC; '#' starts a comment. '*' matches any characters,
# '/' included, so 'a/b/*' leaves out the whole folder a/b.
# usage: stage-sources.sh SRC EXCLUDES DEST
set -euo pipefail
SRC=$1; EXCLUDES=$2; DEST=$3
mapfile -t PATTERNS < <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$EXCLUDES")
rm -rf "$DEST"; mkdir -p "$DEST"
cd "$SRC"
kept=0; left=0
while IFS= read -r -d '' f; do
  f=${f#./}
  for p in "${PATTERNS[@]}"; do
    # shellcheck disable=SC2053
    if [[ $f == $p ]]; then left=$((left + 1)); continue 2; fi
  done
  mkdir -p "$DEST/$(dirname "$f")"; cp "$f" "$DEST/$f"; kept=$((kept + 1))
done < <(find . -type f -print0)
echo "stage-sources.sh: $kept files staged, $left left out by $(basename "$EXCLUDES")"
