#!/usr/bin/env python3
"""Bundled font library placeholders: copies of the machine's Liberation fonts (Debian
fonts-liberation2, SIL OFL 1.1) under the file names FontLib asks for, cut to Latin + Turkish
and renamed inside to the family they stand in for (a modified OFL font may not keep its
Reserved Font Name). Writes /font/lib/<id>_<weight>.ttf and /font/lib/licenses/<id>_OFL.txt
(the Liberation licence text from the Debian package).
Needs: apt-get install fonts-liberation2 python3-fonttools; run with /usr/bin/python3 from the repo root."""
import os, re
from fontTools import subset
from fontTools.ttLib import TTFont

SRC = "/usr/share/fonts/truetype/liberation2"
OUT = "src/main/resources/font/lib"
COPYRIGHT = "/usr/share/doc/fonts-liberation2/copyright"
# FontLib.families: id, name, category, weights (src/main/kotlin/.../FontLib.kt)
FONTLIB = "src/main/kotlin/com/dorviren/jointo/FontLib.kt"
FACE = {"SERIF": "Serif", "MONO": "Mono"}  # every other category uses Liberation Sans

# Printable ASCII, Latin-1 letters and the Turkish letters of Latin Extended-A.
TEXT = "".join(map(chr, range(0x20, 0x7F))) + "".join(map(chr, range(0xA0, 0x100))) + "ĞğİıŞş€–—‘’“”…•"

def families():
    src = open(FONTLIB, encoding="utf-8").read()
    for m in re.finditer(r'LibFont\("(\w+)", "([^"]+)", FontCat\.(\w+), listOf\(([\d, ]+)\)\)', src):
        yield m.group(1), m.group(2), m.group(3), [int(w) for w in m.group(4).split(",")]

def licence():
    # The "Files: *" stanza of the Debian copyright file: copyright line and the OFL 1.1 text.
    lines = open(COPYRIGHT, encoding="utf-8").read().split("\n")
    out = []
    for ln in lines[lines.index("Files: *") + 1:]:
        if ln.startswith("Files:"):
            break
        if ln.startswith("Copyright:") or ln.startswith("License:"):
            continue
        out.append("" if ln.strip() == "." else ln[1:] if ln.startswith(" ") else ln)
    return "\n".join(out).strip() + "\n"

def main():
    os.makedirs(OUT + "/licenses", exist_ok=True)
    lic = licence()
    for fid, name, cat, weights in families():
        face = FACE.get(cat, "Sans")
        for w in weights:
            style = "Bold" if w >= 700 else "Regular"
            font = TTFont(f"{SRC}/Liberation{face}-{style}.ttf")
            opts = subset.Options(); opts.name_IDs = [0, 1, 2, 3, 4, 5, 6, 13, 14]; opts.hinting = False
            opts.layout_features = ["kern", "liga"]
            s = subset.Subsetter(opts); s.populate(text=TEXT); s.subset(font)
            ps = name.replace(" ", "") + "-" + style
            for rec in font["name"].names:
                if rec.nameID == 1: rec.string = name
                elif rec.nameID == 3: rec.string = ps + "; Jointo placeholder"
                elif rec.nameID == 4: rec.string = name if style == "Regular" else f"{name} Bold"
                elif rec.nameID == 6: rec.string = ps
            font.save(f"{OUT}/{fid}_{w}.ttf")
        with open(f"{OUT}/licenses/{fid}_OFL.txt", "w", encoding="utf-8") as f:
            f.write(lic)

if __name__ == "__main__":
    main()
