#!/usr/bin/env python3
"""Bundled Google Fonts catalogue snapshot (/fonticons/gfonts.json.gz) in its plainest working
form: first the families the program and its checks name (the bundled library families of
FontLib, the Google families among the metric matches of PdfBlocks, Roboto Slab, Inter, a non-Latin family), then
every other family of the Google Fonts API listing that the npm package google-font-metadata (MIT) carries
(data/api-response.json, axes from data/variable-response.json), in the
compact schema FontCatalog.parseCompact reads: {"v":1,"src":...,"f":[[name, category code,
variants, subsets, popularity rank, trending rank, date added, axes]]}. The popularity rank is
only the order of the named list; the listing has no rank or date added, so the other families keep
the unknown rank 9999 that FontCatalog.parseGoogle gives, and the full catalogue replaces both when
FontCatalog refreshes online.
Run from the repo root, with the package unpacked (npm pack google-font-metadata@6.0.8):
/usr/bin/python3 stubs/gen/gfonts_catalogue.py path/to/package/data"""
import gzip, json, sys

EXT = "latin,latin-ext"
WIDE = "cyrillic,cyrillic-ext,greek,greek-ext,latin,latin-ext,vietnamese"
def w(*ws): return ",".join(str(x) for x in ws)
ALL = w(100, 200, 300, 400, 500, 600, 700, 800, 900)

# name, category (s sans, r serif, d display, h handwriting, m mono), variants, subsets, axes
FAMILIES = [
    ("Roboto Slab", "r", ALL, WIDE, "wght:100-900"),
    ("Inter", "s", ALL, WIDE, "wght:100-900"),
    ("Montserrat", "s", ALL, "cyrillic,cyrillic-ext,latin,latin-ext,vietnamese", "wght:100-900"),
    ("Poppins", "s", ALL, "devanagari,latin,latin-ext", ""),
    ("Lora", "r", w(400, 500, 600, 700), "cyrillic,cyrillic-ext,latin,latin-ext,math,symbols,vietnamese", "wght:400-700"),
    ("Nunito", "s", w(200, 300, 400, 500, 600, 700, 800, 900), "cyrillic,cyrillic-ext,latin,latin-ext,vietnamese", "wght:200-1000"),
    ("Raleway", "s", ALL, "cyrillic,cyrillic-ext,latin,latin-ext,vietnamese", "wght:100-900"),
    ("Rubik", "s", w(300, 400, 500, 600, 700, 800, 900), "arabic,cyrillic,cyrillic-ext,hebrew,latin,latin-ext", "wght:300-900"),
    ("Work Sans", "s", ALL, "latin,latin-ext,vietnamese", "wght:100-900"),
    ("Merriweather", "r", w(300, 400, 700, 900), "cyrillic,cyrillic-ext,latin,latin-ext,vietnamese", ""),
    ("Playfair Display", "r", w(400, 500, 600, 700, 800, 900), "cyrillic,latin,latin-ext,vietnamese", "wght:400-900"),
    ("Noto Sans", "s", ALL, WIDE, "wght:100-900"),
    ("Bebas Neue", "d", w(400), EXT, ""),
    ("Quicksand", "s", w(300, 400, 500, 600, 700), "latin,latin-ext,vietnamese", "wght:300-700"),
    ("Dancing Script", "h", w(400, 500, 600, 700), "latin,latin-ext,vietnamese", "wght:400-700"),
    ("Lobster", "d", w(400), "cyrillic,cyrillic-ext,latin,latin-ext,vietnamese", ""),
    ("Pacifico", "h", w(400), "cyrillic,cyrillic-ext,latin,latin-ext,vietnamese", ""),
    ("Bitter", "r", ALL, "cyrillic,cyrillic-ext,latin,latin-ext,vietnamese", "wght:100-900"),
    ("Lexend", "s", ALL, "latin,latin-ext,vietnamese", "wght:100-900"),
    ("Comfortaa", "d", w(300, 400, 500, 600, 700), "cyrillic,cyrillic-ext,greek,latin,latin-ext,vietnamese", "wght:300-700"),
    ("Abril Fatface", "d", w(400), EXT, ""),
    ("JetBrains Mono", "m", w(100, 200, 300, 400, 500, 600, 700, 800), "cyrillic,cyrillic-ext,greek,latin,latin-ext,vietnamese", "wght:100-800"),
    ("Zilla Slab", "r", w(300, 400, 500, 600, 700), EXT, ""),
    ("Amatic SC", "h", w(400, 700), "cyrillic,hebrew,latin,latin-ext,vietnamese", ""),
    ("Righteous", "d", w(400), EXT, ""),
    ("Space Mono", "m", w(400, 700), "latin,latin-ext,vietnamese", ""),
    ("Alfa Slab One", "d", w(400), "latin,latin-ext,vietnamese", ""),
    ("Courgette", "h", w(400), EXT, ""),
    ("Patrick Hand", "h", w(400), "latin,latin-ext,vietnamese", ""),
    ("Courier Prime", "m", w(400, 700), EXT, ""),
    ("EB Garamond", "r", w(400, 500, 600, 700, 800), WIDE, "wght:400-800"),
    ("Arimo", "s", w(400, 500, 600, 700), "cyrillic,cyrillic-ext,greek,greek-ext,hebrew,latin,latin-ext,vietnamese", "wght:400-700"),
    ("Tinos", "r", w(400, 700), "cyrillic,cyrillic-ext,greek,greek-ext,hebrew,latin,latin-ext,vietnamese", ""),
    ("Cousine", "m", w(400, 700), "cyrillic,cyrillic-ext,greek,greek-ext,hebrew,latin,latin-ext,vietnamese", ""),
    ("Carlito", "s", w(400, 700), WIDE, ""),
    ("Caladea", "r", w(400, 700), EXT, ""),
    ("Gelasio", "r", w(400, 500, 600, 700), "latin,latin-ext,vietnamese", "wght:400-700"),
    ("Noto Sans Arabic", "s", ALL, "arabic", "wght:100-900"),
]

CATS = {"sans-serif": "s", "serif": "r", "display": "d", "handwriting": "h", "monospace": "m"}

def num(x):
    f = float(x)
    return str(int(f)) if f == int(f) else str(f)

def variant(v):
    # the API's "regular", "italic", "700italic" in the catalogue's keys "400", "400i", "700i"
    w = v.replace("italic", "").replace("regular", "") or "400"
    return w + ("i" if v.endswith("italic") else "")

def listed(data):
    axes = {f["family"]: ",".join(f"{t}:{num(a['min'])}-{num(a['max'])}" for t, a in f["axes"].items())
            for f in json.load(open(f"{data}/variable-response.json"))}
    for f in json.load(open(f"{data}/api-response.json")):
        vs = sorted({variant(v) for v in f["variants"]},
                    key=lambda k: (k.endswith("i"), int(k.rstrip("i"))))
        yield (f["family"], CATS[f["category"]], ",".join(vs),
               ",".join(x for x in sorted(f["subsets"]) if x != "menu"), axes.get(f["family"], ""))

def main():
    rows = [[n, c, v, s, i + 1, 9999, "", a] for i, (n, c, v, s, a) in enumerate(FAMILIES)]
    named = {r[0] for r in rows}
    if len(sys.argv) > 1:
        rows += [[n, c, v, s, 9999, 9999, "", a] for (n, c, v, s, a) in listed(sys.argv[1]) if n not in named]
    data = json.dumps({"v": 1, "src": "stubs/gen/gfonts_catalogue.py", "f": rows},
                      ensure_ascii=False, separators=(",", ":")).encode("utf-8")
    with open("src/main/resources/fonticons/gfonts.json.gz", "wb") as f:
        f.write(gzip.compress(data, 9, mtime=0))

if __name__ == "__main__":
    main()
