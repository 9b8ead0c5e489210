#!/usr/bin/env python3
"""Links src/main/java into the folder kotlinc compiles, leaving out the files listed in not-in-build.txt.

usage: sources.py SRC LIST OUT   (LIST: one path under SRC a line, then '#' and the reason; blank lines and
                                   lines starting with '#' are skipped)
"""
import os, shutil, sys

src, listing, out = sys.argv[1:4]
left_out = set()
for line in open(listing, encoding="utf-8"):
    path = line.split("#", 1)[0].strip()
    if path:
        left_out.add(path)
shutil.rmtree(out, ignore_errors=True)
n = 0
for root, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), src)
        if rel in left_out or not f.endswith((".kt", ".java")):
            continue
        dst = os.path.join(out, rel)
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        os.symlink(os.path.abspath(os.path.join(root, f)), dst)
        n += 1
missing = [p for p in left_out if not os.path.exists(os.path.join(src, p))]
if missing:
    sys.exit("not-in-build.txt names files that do not exist: " + ", ".join(sorted(missing)))
print(f"sources.py: {n} files in the build, {len(left_out)} left out (tools/not-in-build.txt)")
