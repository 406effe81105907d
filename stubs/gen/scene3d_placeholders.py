#!/usr/bin/env python3
"""Writes the plain placeholder 3D assets of the scene3d catalogue (no art from outside).

Every prop is one solid shape in one colour; every character is one blocky figure skinned to a
humanoid skeleton whose bone names follow the naming scheme its catalogue entry stands for
(Kenney-like rough parts, KayKit-like `upperarm.l`, UAL-like `upperarm_l`), with the clips the
code plays (`walk`/`idle`/`sit` on the mini characters, `Walk_Loop`/`Wave` in the UAL file).
Output: src/main/resources/scene3d/ (catalog.json + .glb files).

    python3 stubs/gen/scene3d_placeholders.py
"""
import json
import math
import os
import struct
import sys

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), "..", ".."))
OUT = os.path.join(ROOT, "src", "main", "resources", "scene3d")


class Glb:
    """A small glTF 2.0 binary writer: one buffer, float/ushort accessors."""

    def __init__(self):
        self.bin = bytearray()
        self.j = {"asset": {"version": "2.0", "generator": "jointo placeholders"},
                  "buffers": [], "bufferViews": [], "accessors": [], "meshes": [],
                  "materials": [], "nodes": [], "scenes": [{"nodes": []}], "scene": 0}

    def _view(self, data, target=None):
        while len(self.bin) % 4:
            self.bin.append(0)
        v = {"buffer": 0, "byteOffset": len(self.bin), "byteLength": len(data)}
        if target:
            v["target"] = target
        self.bin += data
        self.j["bufferViews"].append(v)
        return len(self.j["bufferViews"]) - 1

    def floats(self, vals, typ, minmax=False, target=34962):
        n = {"SCALAR": 1, "VEC3": 3, "VEC4": 4, "MAT4": 16}[typ]
        flat = [float(x) for v in vals for x in (v if isinstance(v, (list, tuple)) else [v])]
        view = self._view(struct.pack("<%df" % len(flat), *flat), target)
        a = {"bufferView": view, "componentType": 5126, "count": len(flat) // n, "type": typ}
        if minmax:
            a["min"] = [min(flat[i::n]) for i in range(n)]
            a["max"] = [max(flat[i::n]) for i in range(n)]
        self.j["accessors"].append(a)
        return len(self.j["accessors"]) - 1

    def ushorts(self, vals, typ, target):
        n = {"SCALAR": 1, "VEC4": 4}[typ]
        flat = [int(x) for v in vals for x in (v if isinstance(v, (list, tuple)) else [v])]
        view = self._view(struct.pack("<%dH" % len(flat), *flat), target)
        self.j["accessors"].append({"bufferView": view, "componentType": 5123, "count": len(flat) // n, "type": typ})
        return len(self.j["accessors"]) - 1

    def material(self, name, rgb):
        self.j["materials"].append({"name": name, "pbrMetallicRoughness": {
            "baseColorFactor": [rgb[0], rgb[1], rgb[2], 1.0], "metallicFactor": 0.0, "roughnessFactor": 0.9}})
        return len(self.j["materials"]) - 1

    def mesh(self, name, pos, nor, idx, mat, joints=None, weights=None):
        attrs = {"POSITION": self.floats(pos, "VEC3", True), "NORMAL": self.floats(nor, "VEC3")}
        if joints is not None:
            attrs["JOINTS_0"] = self.ushorts(joints, "VEC4", 34962)
            attrs["WEIGHTS_0"] = self.floats(weights, "VEC4")
        prim = {"attributes": attrs, "indices": self.ushorts(idx, "SCALAR", 34963), "material": mat}
        self.j["meshes"].append({"name": name, "primitives": [prim]})
        return len(self.j["meshes"]) - 1

    def node(self, **kw):
        self.j["nodes"].append(kw)
        return len(self.j["nodes"]) - 1

    def write(self, path):
        self.j["buffers"] = [{"byteLength": len(self.bin)}]
        js = json.dumps(self.j, separators=(",", ":")).encode()
        js += b" " * ((4 - len(js) % 4) % 4)
        while len(self.bin) % 4:
            self.bin.append(0)
        total = 12 + 8 + len(js) + 8 + len(self.bin)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(struct.pack("<III", 0x46546C67, 2, total))
            f.write(struct.pack("<II", len(js), 0x4E4F534A) + js)
            f.write(struct.pack("<II", len(self.bin), 0x004E4942) + bytes(self.bin))


# ---- shapes: (positions, normals, indices), flat-shaded ------------------------------------

def sub(a, b): return [a[0] - b[0], a[1] - b[1], a[2] - b[2]]
def add(a, b): return [a[0] + b[0], a[1] + b[1], a[2] + b[2]]
def mul(a, s): return [a[0] * s, a[1] * s, a[2] * s]
def cross(a, b): return [a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]]
def norm(a):
    l = math.sqrt(sum(x * x for x in a)) or 1.0
    return [x / l for x in a]


def faces(tris):
    """Triangles (a, b, c) counter-clockwise seen from outside → flat shaded arrays."""
    pos, nor, idx = [], [], []
    for a, b, c in tris:
        n = norm(cross(sub(b, a), sub(c, a)))
        for p in (a, b, c):
            idx.append(len(pos)); pos.append(p); nor.append(n)
    return pos, nor, idx


def box_between(h, t, w, d=None):
    """Box around the segment h→t, half width w (x) and half depth d (z)."""
    d = w if d is None else d
    ax = norm(sub(t, h))
    ref = [0, 0, 1] if abs(ax[2]) < 0.9 else [1, 0, 0]
    u = norm(cross(ref, ax)); v = cross(ax, u)
    # put u as close to X as possible so width/depth read as intended
    if abs(u[0]) < abs(v[0]):
        u, v = v, mul(u, -1)
    c = [add(add(p, mul(u, su * w)), mul(v, sv * d)) for p in (h, t) for su, sv in ((-1, -1), (1, -1), (1, 1), (-1, 1))]
    return quads(c)


def quads(c):
    # c[0..3] ring at the start, c[4..7] ring at the end
    q = [(0, 3, 2, 1), (4, 5, 6, 7), (0, 1, 5, 4), (1, 2, 6, 5), (2, 3, 7, 6), (3, 0, 4, 7)]
    tris = []
    for a, b, cc, dd in q:
        tris += [(c[a], c[b], c[cc]), (c[a], c[cc], c[dd])]
    # orient every triangle outward from the box centre
    ctr = mul([sum(p[i] for p in c) for i in range(3)], 1 / 8)
    out = []
    for a, b, cc in tris:
        n = cross(sub(b, a), sub(cc, a))
        mid = mul(add(add(a, b), cc), 1 / 3)
        out.append((a, b, cc) if sum(n[i] * (mid[i] - ctr[i]) for i in range(3)) >= 0 else (a, cc, b))
    return out


def frustum(r0, r1, y0, y1, seg=10, sx=1.0, sz=1.0):
    """Cylinder (r0 == r1), cone (r1 == 0) or tapered drum standing on y0."""
    tris = []
    ring = lambda r, y: [[r * sx * math.cos(2 * math.pi * i / seg), y, r * sz * math.sin(2 * math.pi * i / seg)] for i in range(seg)]
    lo, hi = ring(r0, y0), ring(r1, y1)
    for i in range(seg):
        j = (i + 1) % seg
        tris.append((lo[i], hi[j], lo[j])) if r1 > 0 else None
        tris.append((lo[i], hi[i], hi[j])) if r1 > 0 else tris.append((lo[i], [0, y1, 0], lo[j]))
        tris.append(([0, y0, 0], lo[i], lo[j]))
        if r1 > 0:
            tris.append(([0, y1, 0], hi[j], hi[i]))
    return fix_out(tris, [0, (y0 + y1) / 2, 0])


def sphere(r, cy, seg=10, rings=6, sy=1.0):
    pts = lambda k, i: [r * math.sin(math.pi * k / rings) * math.cos(2 * math.pi * i / seg),
                        cy + r * sy * math.cos(math.pi * k / rings),
                        r * math.sin(math.pi * k / rings) * math.sin(2 * math.pi * i / seg)]
    tris = []
    for k in range(rings):
        for i in range(seg):
            a, b, c, d = pts(k, i), pts(k, i + 1), pts(k + 1, i + 1), pts(k + 1, i)
            if k > 0:
                tris.append((a, b, c))
            if k < rings - 1:
                tris.append((a, c, d))
    return fix_out(tris, [0, cy, 0])


def fix_out(tris, ctr):
    out = []
    for a, b, c in tris:
        n = cross(sub(b, a), sub(c, a))
        mid = mul(add(add(a, b), c), 1 / 3)
        out.append((a, b, c) if sum(n[i] * (mid[i] - ctr[i]) for i in range(3)) >= 0 else (a, c, b))
    return out


def prop(path, tris, rgb):
    g = Glb()
    pos, nor, idx = faces(tris)
    m = g.mesh(os.path.basename(path), pos, nor, idx, g.material("solid", rgb))
    g.j["scenes"][0]["nodes"].append(g.node(name=os.path.splitext(os.path.basename(path))[0], mesh=m))
    g.write(os.path.join(OUT, path))


# ---- characters -------------------------------------------------------------------------

def quat(axis, ang):
    s = math.sin(ang / 2)
    return [axis[0] * s, axis[1] * s, axis[2] * s, math.cos(ang / 2)]


def character(path, joints, rgb, clips, thick):
    """joints: [(name, parent or None, world head, world tail, half width)], facing +Z, left = +X.
    clips: {name: (duration, {joint: ("R"|"T", fn(t) -> value)})}."""
    g = Glb()
    index = {n: i for i, (n, *_rest) in enumerate(joints)}
    heads = {n: h for n, _p, h, _t, _w in joints}
    pos, nor, idx, jts, wts = [], [], [], [], []
    for ji, (n, p, h, t, w) in enumerate(joints):
        if w <= 0:
            continue
        ps, ns, ix = faces(box_between(h, t, w, w * thick))
        base = len(pos)
        pos += ps; nor += ns; idx += [base + i for i in ix]
        jts += [[ji, 0, 0, 0]] * len(ps); wts += [[1, 0, 0, 0]] * len(ps)
    mat = g.material("figure", rgb)
    mesh = g.mesh(os.path.basename(path), pos, nor, idx, mat, jts, wts)
    first = len(g.j["nodes"])
    for n, p, h, _t, _w in joints:
        local = sub(h, heads[p]) if p else h
        g.node(name=n, translation=[round(x, 5) for x in local])
    for ci, (n, p, *_r) in enumerate(joints):
        if p:
            g.j["nodes"][first + index[p]].setdefault("children", []).append(first + ci)
    ibm = []
    for n, _p, h, _t, _w in joints:
        m = [1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -h[0], -h[1], -h[2], 1]
        ibm.append(m)
    g.j["skins"] = [{"joints": [first + i for i in range(len(joints))],
                     "inverseBindMatrices": g.floats(ibm, "MAT4", target=None), "skeleton": first}]
    body = g.node(name="body", mesh=mesh, skin=0)
    roots = [first + i for i, j in enumerate(joints) if j[1] is None]
    g.j["scenes"][0]["nodes"] = roots + [body]
    anims = []
    for cname, (dur, chans) in clips.items():
        samplers, channels = [], []
        steps = 24
        times = [dur * k / steps for k in range(steps + 1)]
        tin = g.floats(times, "SCALAR", True, target=None)
        for jn, (kind, fn) in chans.items():
            vals = [fn(t) for t in times]
            out = g.floats(vals, "VEC4" if kind == "R" else "VEC3", target=None)
            samplers.append({"input": tin, "output": out, "interpolation": "LINEAR"})
            channels.append({"sampler": len(samplers) - 1,
                             "target": {"node": first + index[jn], "path": "rotation" if kind == "R" else "translation"}})
        anims.append({"name": cname, "samplers": samplers, "channels": channels})
    if anims:
        g.j["animations"] = anims
    g.write(os.path.join(OUT, path))


X, Z = [1, 0, 0], [0, 0, 1]
TAU = 2 * math.pi


def human(names, height=1.8, arms_out=0.06):
    """A generic human layout; names maps role → bone name (missing roles are left out)."""
    k = height / 1.8
    P = lambda x, y, z=0.0: [x * k, y * k, z * k]
    L = [  # role, parent role, head, tail, half width
        ("hips", None, P(0, 0.95), P(0, 1.05), 0.14),
        ("spine", "hips", P(0, 1.05), P(0, 1.2), 0.13),
        ("chest", "spine", P(0, 1.2), P(0, 1.35), 0.15),
        ("upperChest", "chest", P(0, 1.35), P(0, 1.48), 0.15),
        ("neck", "upperChest", P(0, 1.48), P(0, 1.58), 0.05),
        ("head", "neck", P(0, 1.58), P(0, 1.8), 0.1),
    ]
    for s, sx in (("l", 1), ("r", -1)):
        L += [
            ("shoulder." + s, "upperChest", P(sx * 0.04, 1.44), P(sx * 0.18, 1.44), 0.0),
            ("upperArm." + s, "shoulder." + s, P(sx * 0.18, 1.44), P(sx * (0.18 + arms_out), 1.16), 0.045),
            ("lowerArm." + s, "upperArm." + s, P(sx * (0.18 + arms_out), 1.16), P(sx * (0.18 + 2 * arms_out), 0.9), 0.04),
            ("hand." + s, "lowerArm." + s, P(sx * (0.18 + 2 * arms_out), 0.9), P(sx * (0.18 + 2.4 * arms_out), 0.8), 0.04),
            ("upperLeg." + s, "hips", P(sx * 0.1, 0.92), P(sx * 0.1, 0.5), 0.065),
            ("lowerLeg." + s, "upperLeg." + s, P(sx * 0.1, 0.5), P(sx * 0.1, 0.08), 0.055),
            ("foot." + s, "lowerLeg." + s, P(sx * 0.1, 0.08), P(sx * 0.1, 0.03, 0.12), 0.05),
            ("toes." + s, "foot." + s, P(sx * 0.1, 0.03, 0.12), P(sx * 0.1, 0.03, 0.2), 0.045),
        ]
    out = []
    for role, parent, h, t, w in L:
        if role not in names:
            continue
        # a missing parent role hangs the bone on the nearest kept ancestor
        while parent is not None and parent not in names:
            parent = {"upperChest": "chest", "chest": "spine", "spine": "hips"}.get(parent)
        out.append((names[role], names[parent] if parent else None, h, t, w))
    return out


def walk_clip(n, root_motion):
    """A 1 s walk cycle on bones named through n (role → name)."""
    sw = lambda t, ph=0.0: math.sin(TAU * t + ph)
    c = {
        n["upperLeg.l"]: ("R", lambda t: quat(X, -0.45 * sw(t))),
        n["upperLeg.r"]: ("R", lambda t: quat(X, 0.45 * sw(t))),
        n["lowerLeg.l"]: ("R", lambda t: quat(X, 0.55 * max(0.0, sw(t, -1.2)))),
        n["lowerLeg.r"]: ("R", lambda t: quat(X, 0.55 * max(0.0, -sw(t, -1.2)))),
        n["upperArm.l"]: ("R", lambda t: quat(X, 0.35 * sw(t))),
        n["upperArm.r"]: ("R", lambda t: quat(X, -0.35 * sw(t))),
    }
    hips0 = [0, 0.95 * root_motion[1], 0]
    c[n["hips"]] = ("T", lambda t: [0, hips0[1] - 0.02 * abs(math.cos(TAU * t)), root_motion[0] * t])
    return 1.0, c


def wave_clip(n):
    sw = lambda t: math.sin(TAU * t / 0.7)
    return 1.4, {
        n["upperArm.r"]: ("R", lambda t: quat(Z, -2.3)),
        n["lowerArm.r"]: ("R", lambda t: quat(Z, -0.35 + 0.35 * sw(t))),
        n["head"]: ("R", lambda t: quat(Z, -0.06 + 0.03 * sw(t))),
    }


def kenney(path, rgb):
    # Kenney-like mini figure: rough parts only (root, torso, head, arm-*, leg-*), big head.
    J = [
        ("root", None, [0, 0.38, 0], [0, 0.42, 0], 0.13),
        ("torso", "root", [0, 0.42, 0], [0, 0.66, 0], 0.14),
        ("head", "torso", [0, 0.66, 0], [0, 0.98, 0], 0.17),
        ("arm-left", "torso", [0.17, 0.62, 0], [0.2, 0.38, 0], 0.045),
        ("arm-right", "torso", [-0.17, 0.62, 0], [-0.2, 0.38, 0], 0.045),
        ("leg-left", "root", [0.07, 0.38, 0], [0.07, 0.0, 0], 0.055),
        ("leg-right", "root", [-0.07, 0.38, 0], [-0.07, 0.0, 0], 0.055),
    ]
    sw = lambda t: math.sin(TAU * t)
    clips = {
        "walk": (1.0, {
            "leg-left": ("R", lambda t: quat(X, -0.5 * sw(t))),
            "leg-right": ("R", lambda t: quat(X, 0.5 * sw(t))),
            "arm-left": ("R", lambda t: quat(X, 0.45 * sw(t))),
            "arm-right": ("R", lambda t: quat(X, -0.45 * sw(t))),
            "root": ("T", lambda t: [0, 0.38 + 0.015 * abs(math.cos(TAU * t)), 0]),
        }),
        "idle": (2.0, {
            "torso": ("R", lambda t: quat(X, 0.03 * math.sin(TAU * t / 2))),
            "head": ("R", lambda t: quat(X, -0.04 * math.sin(TAU * t / 2))),
        }),
        "sit": (1.0, {
            "leg-left": ("R", lambda t: quat(X, -1.5)),
            "leg-right": ("R", lambda t: quat(X, -1.5)),
            "root": ("T", lambda t: [0, 0.05, 0]),
        }),
    }
    character(path, J, rgb, clips, thick=0.8)


def main():
    # -- props (one solid shape each) --
    green, dark, brown, grey = (0.32, 0.62, 0.3), (0.2, 0.45, 0.25), (0.5, 0.33, 0.2), (0.55, 0.55, 0.58)
    nk = "kenney-nature-kit/"
    props = {
        "tree_oak": (sphere(0.45, 1.1, sy=1.2), green, 1.8, "Meşe", "Oak tree"),
        "tree_pineRoundB": (frustum(0.45, 0.0, 0.0, 1.8), dark, 1.9, "Çam", "Pine tree"),
        "tree_default": (frustum(0.5, 0.0, 0.0, 1.6, seg=8), green, 1.7, "Ağaç", "Tree"),
        "tree_fat": (sphere(0.6, 0.8, sy=1.0), green, 1.6, "Tombul ağaç", "Round tree"),
        "rock_largeA": (sphere(0.5, 0.3, seg=7, rings=4, sy=0.6), grey, 0.6, "Büyük kaya", "Large rock"),
        "rock_smallC": (sphere(0.3, 0.15, seg=6, rings=4, sy=0.5), grey, 0.25, "Küçük kaya", "Small rock"),
        "stump_round": (frustum(0.25, 0.22, 0.0, 0.3), brown, 0.3, "Kütük", "Stump"),
        "campfire_stones": (frustum(0.35, 0.32, 0.0, 0.1, seg=9), grey, 0.1, "Ateş taşları", "Campfire stones"),
        "campfire_logs": (frustum(0.22, 0.0, 0.0, 0.35, seg=5), brown, 0.35, "Ateş kütükleri", "Campfire logs"),
        "log": (box_between([-0.5, 0.1, 0], [0.5, 0.1, 0], 0.1, 0.1), brown, 0.2, "Kütük", "Log"),
        "mushroom_redGroup": (sphere(0.15, 0.12, sy=0.7), (0.8, 0.2, 0.15), 0.2, "Mantarlar", "Mushrooms"),
        "flower_yellowA": (sphere(0.08, 0.1), (0.95, 0.8, 0.2), 0.2, "Sarı çiçek", "Yellow flower"),
        "flower_purpleB": (sphere(0.08, 0.1), (0.6, 0.35, 0.8), 0.2, "Mor çiçek", "Purple flower"),
        "tent_detailedOpen": (frustum(0.7, 0.0, 0.0, 1.0, seg=4), (0.9, 0.55, 0.2), 1.0, "Çadır", "Tent"),
        "grass_large": (frustum(0.15, 0.0, 0.0, 0.3, seg=5), green, 0.3, "Çimen", "Grass"),
        "plant_bushDetailed": (sphere(0.35, 0.3, sy=0.8), dark, 0.5, "Çalı", "Bush"),
    }
    items = []
    for name, (tris, rgb, h, tr, en) in props.items():
        prop(nk + name + ".glb", tris, rgb)
        items.append({"id": "prop." + name, "kind": "prop", "src": "res:scene3d/" + nk + name + ".glb",
                      "name": {"tr": tr, "en": en}, "h": h, "tags": ["nature"], "author": "Jointo placeholder",
                      **({"light": {"p": [0, 0.3, 0], "c": -23296, "k": 1.5, "r": 4.0}} if name == "campfire_logs" else {})})

    # -- characters --
    mini = {"female-b": (0.85, 0.45, 0.55), "male-a": (0.3, 0.5, 0.85), "female-d": (0.55, 0.75, 0.35)}
    for n, rgb in mini.items():
        kenney("kenney-mini-characters/character-%s.glb" % n, rgb)
    kay = {"hips": "hips", "spine": "spine", "chest": "chest", "neck": "neck", "head": "head"}
    for s in ("l", "r"):
        kay.update({"shoulder." + s: "shoulder." + s, "upperArm." + s: "upperarm." + s, "lowerArm." + s: "lowerarm." + s,
                    "hand." + s: "wrist." + s, "upperLeg." + s: "upperleg." + s, "lowerLeg." + s: "lowerleg." + s,
                    "foot." + s: "foot." + s, "toes." + s: "toes." + s})
    character("kaykit/Knight.glb", human(kay, 1.8), (0.6, 0.62, 0.68), {}, thick=0.9)
    character("kaykit/Rogue.glb", human(kay, 1.7), (0.35, 0.3, 0.45), {}, thick=0.9)
    ual = {"hips": "pelvis", "spine": "spine_01", "chest": "spine_02", "upperChest": "spine_03", "neck": "neck_01", "head": "head"}
    for s in ("l", "r"):
        ual.update({"shoulder." + s: "clavicle_" + s, "upperArm." + s: "upperarm_" + s, "lowerArm." + s: "lowerarm_" + s,
                    "hand." + s: "hand_" + s, "upperLeg." + s: "thigh_" + s, "lowerLeg." + s: "calf_" + s,
                    "foot." + s: "foot_" + s, "toes." + s: "ball_" + s})
    # walk with root motion: 1.3 m forward per 1 s cycle
    character("quaternius-ual/UAL1_Standard.glb", human(ual, 1.8), (0.85, 0.8, 0.72),
              {"Walk_Loop": walk_clip(ual, (1.3, 1.0)), "Wave": wave_clip(ual)}, thick=0.8)

    ual_src = "res:scene3d/quaternius-ual/UAL1_Standard.glb"
    items += [
        {"id": "char.kenney_a", "kind": "char", "src": "res:scene3d/kenney-mini-characters/character-male-a.glb",
         "name": {"tr": "Ali", "en": "Al"}, "h": 0.9, "tags": ["kenney"], "author": "Jointo placeholder"},
        {"id": "char.kenney_b", "kind": "char", "src": "res:scene3d/kenney-mini-characters/character-female-b.glb",
         "name": {"tr": "Ela", "en": "Ela"}, "h": 0.9, "tags": ["kenney"], "author": "Jointo placeholder"},
        {"id": "char.knight", "kind": "char", "src": "res:scene3d/kaykit/Knight.glb",
         "name": {"tr": "Şövalye", "en": "Knight"}, "h": 1.8, "tags": ["kaykit"], "author": "Jointo placeholder"},
        {"id": "char.rogue", "kind": "char", "src": "res:scene3d/kaykit/Rogue.glb",
         "name": {"tr": "Haydut", "en": "Rogue"}, "h": 1.7, "tags": ["kaykit"], "author": "Jointo placeholder"},
        {"id": "char.mannequin", "kind": "char", "src": ual_src,
         "name": {"tr": "Manken", "en": "Mannequin"}, "h": 1.8, "tags": ["ual"], "author": "Jointo placeholder"},
        {"id": "motion.walk", "kind": "motion", "src": ual_src, "anim": "Walk_Loop", "loop": True, "speed": 1.3, "dur": 1.0,
         "name": {"tr": "Yürü", "en": "Walk"}, "author": "Jointo placeholder"},
        {"id": "motion.wave", "kind": "motion", "src": ual_src, "anim": "Wave", "loop": True, "dur": 1.4,
         "name": {"tr": "El salla", "en": "Wave"}, "author": "Jointo placeholder"},
        {"id": "place.camp", "kind": "place", "src": "", "name": {"tr": "Kamp yeri", "en": "Camp"},
         "ground": {"kind": "disc", "r": 4.5, "c": -8865188}, "lightPreset": "day", "camera": [25, 18, 8],
         "objects": [
             {"ref": "prop.tree_oak", "p": [-2.3, 0, -1.7], "yaw": 20, "s": 1.0},
             {"ref": "prop.tree_pineRoundB", "p": [2.5, 0, -1.9], "s": 1.0},
             {"ref": "prop.tent_detailedOpen", "p": [-1.9, 0, -0.5], "yaw": 35, "s": 1.0},
             {"ref": "prop.campfire_stones", "p": [0.3, 0, 0.2], "s": 1.0},
             {"ref": "prop.campfire_logs", "p": [0.3, 0, 0.2], "yaw": 45, "s": 1.0},
             {"ref": "prop.rock_largeA", "p": [3.1, 0, 1.9], "yaw": 30, "s": 1.0},
             {"ref": "prop.stump_round", "p": [-0.9, 0, 0.9], "s": 1.0},
             {"ref": "prop.plant_bushDetailed", "p": [3.5, 0, 1.0], "s": 1.0},
         ]},
    ]
    with open(os.path.join(OUT, "catalog.json"), "w", encoding="utf-8") as f:
        json.dump({"version": 1, "items": items}, f, ensure_ascii=False, indent=1)
    print("wrote", OUT, file=sys.stderr)


if __name__ == "__main__":
    main()
