#!/usr/bin/env python3
"""Bundled icon pack placeholders (/fonticons/icons.json.gz): a JSON array of Iconify icon-set
objects ({"prefix", "width", "height", "icons": {name: {"body"}}}) as IconLib.bundled reads.
Names are the English icon words of IconLib's Turkish search table (trEn), in six of the sets
IconLib.SETS lists, plus tabler:brand-instagram; every icon is one solid shape (a 16-sided
polygon filling the 24×24 box, in currentColor), so it stays a vector on screen and in PDF.
Run from the repo root: /usr/bin/python3 stubs/gen/icon_pack.py"""
import gzip, json, math, re

ICONLIB = "src/main/kotlin/com/dorviren/jointo/IconLib.kt"
SETS = ["lucide", "tabler", "material-symbols", "ph", "bi", "ri"]
EXTRA = {"tabler": ["brand-instagram"]}

def words():
    src = open(ICONLIB, encoding="utf-8").read()
    table = src[src.index("private val trEn"):src.index("mapKeys")]
    return list(dict.fromkeys(re.findall(r'" to "([a-z-]+)"', table)))

def shape():
    pts = [(12 + 11 * math.cos(2 * math.pi * i / 16), 12 + 11 * math.sin(2 * math.pi * i / 16)) for i in range(16)]
    d = "M" + "L".join(f"{x:.2f} {y:.2f}" for x, y in pts) + "Z"
    return f'<path fill="currentColor" d="{d}"/>'

def main():
    body = shape()
    sets = [{"prefix": p, "width": 24, "height": 24,
             "icons": {n: {"body": body} for n in words() + EXTRA.get(p, [])}} for p in SETS]
    data = json.dumps(sets, separators=(",", ":")).encode("utf-8")
    with open("src/main/resources/fonticons/icons.json.gz", "wb") as f:
        f.write(gzip.compress(data, 9, mtime=0))
    print(sum(len(s["icons"]) for s in sets), "icons")

if __name__ == "__main__":
    main()
