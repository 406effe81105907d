#!/usr/bin/python3
"""Stand-in pose models for motion capture (the real trained networks can't be had).

Each model is a small ONNX graph with the input and output names and shapes the code uses:
  /mocap/movenet_lightning.onnx      input  int32 [1,192,192,3] RGB 0..255 → [1,1,17,3] (y, x, score)
  /mocap3d/pose_detection.onnx       "image" [1,224,224,3] -1..1 → "boxes" [1,2254,12], "scores" [1,2254,1]
  /mocap3d/pose_landmark_{full,lite}.onnx
                                     "image" [1,256,256,3] 0..1 → "landmarks" [1,195], "world" [1,117],
                                     "presence" [1,1]
They do real (if crude) work: a person is the light figure on a dark frame. The image is pooled to a
coarse grid of brightness; a standing-person template is placed on the dark mass's centre and size,
and every keypoint moves from its template spot to the brightness-weighted centroid under a Gaussian
window (two mean-shift steps); its score is the bright share of the window. The detector boxes the whole dark mass (centroid and spread). So a figure that raises an arm
moves the elbow and wrist keypoints with it.

Written with Debian's python3-onnx and numpy:  /usr/bin/python3 stubs/gen/mocap_models.py
Output: stubs/src/main/resources/mocap/ and .../mocap3d/ (with mocap3d/SOURCES.json, the files' SHA-256)
"""
import hashlib
import json
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources"))

# A standing person (facing the camera, arms a little out) in crop units 0..1, x right, y down.
# MoveNet order (COCO 17).
COCO = [(0.5, 0.17), (0.52, 0.155), (0.48, 0.155), (0.54, 0.16), (0.46, 0.16),
        (0.58, 0.26), (0.42, 0.26), (0.62, 0.38), (0.38, 0.38), (0.65, 0.49), (0.35, 0.49),
        (0.54, 0.5), (0.46, 0.5), (0.545, 0.69), (0.455, 0.69), (0.55, 0.87), (0.45, 0.87)]
# BlazePose order (33) + the two ROI points (hip centre, above the head), then two more pairs: 39 in all.
BP = [(0.5, 0.17), (0.51, 0.155), (0.52, 0.155), (0.53, 0.155), (0.49, 0.155), (0.48, 0.155), (0.47, 0.155),
      (0.54, 0.16), (0.46, 0.16), (0.515, 0.19), (0.485, 0.19),
      (0.58, 0.26), (0.42, 0.26), (0.62, 0.38), (0.38, 0.38), (0.65, 0.49), (0.35, 0.49),
      (0.66, 0.52), (0.34, 0.52), (0.655, 0.515), (0.345, 0.515), (0.64, 0.51), (0.36, 0.51),
      (0.54, 0.5), (0.46, 0.5), (0.545, 0.69), (0.455, 0.69), (0.55, 0.87), (0.45, 0.87),
      (0.55, 0.89), (0.45, 0.89), (0.56, 0.9), (0.44, 0.9), (0.5, 0.5), (0.5, 0.1),
      (0.5, 0.5), (0.5, 0.1), (0.5, 0.5), (0.5, 0.1)]


def const(name, arr):
    return numpy_helper.from_array(np.asarray(arr, dtype=np.float32), name)


def grid(n):
    c = (np.arange(n) + 0.5) / n
    gx, gy = np.meshgrid(c, c)          # row-major: index = y * n + x
    return gx.ravel(), gy.ravel()


def brightness(nodes, src, size, pool, a, b):
    """RGB image (NHWC) → "dark" [1, (size/pool)^2]: the figure's mass, gray * a + b (0..1), on a
    row-major grid. The figure is light on a dark frame, so the black the code pads outside the
    frame counts as background."""
    nodes += [
        helper.make_node("ReduceMean", [src], ["gray"], axes=[3], keepdims=1),
        helper.make_node("Transpose", ["gray"], ["gray_t"], perm=[0, 3, 1, 2]),
        helper.make_node("AveragePool", ["gray_t"], ["pooled"], kernel_shape=[pool, pool], strides=[pool, pool]),
        helper.make_node("Reshape", ["pooled", "flat_shape"], ["flat"]),
        helper.make_node("Mul", ["flat", "gain"], ["unit"]),
        helper.make_node("Add", ["unit", "bias"], ["dark0"]),
        helper.make_node("Relu", ["dark0"], ["dark"]),
    ]
    n = size // pool
    return [numpy_helper.from_array(np.array([1, n * n], dtype=np.int64), "flat_shape"),
            const("gain", [a]), const("bias", [b])], n


def body_frame(nodes, inits, n):
    """Centre (cx, cy) and size s (vertical spread) of the figure's mass, each [1,1], in 0..1 units."""
    gx, gy = grid(n)
    inits += [const("GX", gx[:, None]), const("GY", gy[:, None]), const("GY2", (gy ** 2)[:, None]),
              const("ones_n", np.ones((n * n, 1))), const("eps", [1e-4]), const("min_s", [0.02])]
    nodes += [
        helper.make_node("MatMul", ["dark", "ones_n"], ["S0"]),
        helper.make_node("Add", ["S0", "eps"], ["S"]),
        helper.make_node("MatMul", ["dark", "GX"], ["SX"]),
        helper.make_node("MatMul", ["dark", "GY"], ["SY"]),
        helper.make_node("MatMul", ["dark", "GY2"], ["SY2"]),
        helper.make_node("Div", ["SX", "S"], ["cx"]),
        helper.make_node("Div", ["SY", "S"], ["cy"]),
        helper.make_node("Div", ["SY2", "S"], ["ey2"]),
        helper.make_node("Mul", ["cy", "cy"], ["cy2"]),
        helper.make_node("Sub", ["ey2", "cy2"], ["var"]),
        helper.make_node("Relu", ["var"], ["var_"]),
        helper.make_node("Sqrt", ["var_"], ["sd0"]),
        helper.make_node("Max", ["sd0", "min_s"], ["sd"]),
    ]
    # the flat row-major grid as rows, for the windows below
    inits += [const("GXr", gx[None, :]), const("GYr", gy[None, :]), const("ones_row", np.ones((1, n * n)))]


def centroids(nodes, inits, points, sigma, prefix, passes=2):
    """Keypoints: each starts where its joint sits in the template, placed on the dark mass's centre
    and size, then moves [passes] times to the brightness-weighted centroid under a Gaussian window
    around it (a mean shift). Gives {prefix}x, y (0..1) and share (dark share of the window), [1,K]."""
    # template in body units: offsets from the mass centre (≈ hips) over the vertical spread
    U = np.array([[(x - 0.5) / 0.2 for x, _y in points]], np.float32)
    V = np.array([[(y - 0.5) / 0.2 for _x, y in points]], np.float32)
    inits += [const(prefix + "U", U), const(prefix + "V", V), const(prefix + "k", [-0.5 / (sigma / 0.2) ** 2])]
    p = prefix
    nodes += [
        helper.make_node("Mul", ["sd", p + "U"], [p + "ou"]), helper.make_node("Add", ["cx", p + "ou"], [p + "x0"]),
        helper.make_node("Mul", ["sd", p + "V"], [p + "ov"]), helper.make_node("Add", ["cy", p + "ov"], [p + "y0"]),
        helper.make_node("Mul", ["sd", "sd"], [p + "s2"]),
        helper.make_node("Div", [p + "k", p + "s2"], [p + "kk"]),       # -1 / (2 (sigma s)^2)
    ]
    for i in range(passes):
        x, y, q = p + "x%d" % i, p + "y%d" % i, p + "_%d_" % i
        last = i == passes - 1
        nodes += [
            # window [N,K] around (x, y): exp(kk * ((GX - x)^2 + (GY - y)^2))
            helper.make_node("Sub", ["GX", x], [q + "dx"]), helper.make_node("Mul", [q + "dx", q + "dx"], [q + "dx2"]),
            helper.make_node("Sub", ["GY", y], [q + "dy"]), helper.make_node("Mul", [q + "dy", q + "dy"], [q + "dy2"]),
            helper.make_node("Add", [q + "dx2", q + "dy2"], [q + "d2"]),
            helper.make_node("Mul", [q + "d2", p + "kk"], [q + "e"]),
            helper.make_node("Exp", [q + "e"], [q + "M"]),
            helper.make_node("MatMul", ["dark", q + "M"], [q + "w"]),
            helper.make_node("Transpose", [q + "M"], [q + "Mt"], perm=[1, 0]),
            helper.make_node("Mul", [q + "Mt", "GXr"], [q + "MXt"]), helper.make_node("Transpose", [q + "MXt"], [q + "MX"], perm=[1, 0]),
            helper.make_node("Mul", [q + "Mt", "GYr"], [q + "MYt"]), helper.make_node("Transpose", [q + "MYt"], [q + "MY"], perm=[1, 0]),
            helper.make_node("MatMul", ["dark", q + "MX"], [q + "wx"]),
            helper.make_node("MatMul", ["dark", q + "MY"], [q + "wy"]),
            helper.make_node("Add", [q + "w", "eps"], [q + "w_"]),
            helper.make_node("Div", [q + "wx", q + "w_"], [p + "x" if last else p + "x%d" % (i + 1)]),
            helper.make_node("Div", [q + "wy", q + "w_"], [p + "y" if last else p + "y%d" % (i + 1)]),
        ]
        if last:
            nodes += [helper.make_node("MatMul", ["ones_row", q + "M"], [q + "Msum"]),
                      helper.make_node("Div", [q + "w", q + "Msum"], [p + "share"])]


def save(graph, path):
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="jointo stand-in")
    model.ir_version = 8
    onnx.checker.check_model(model)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    onnx.save(model, path)


def movenet():
    nodes, inits = [helper.make_node("Cast", ["input"], ["img"], to=TensorProto.FLOAT)], []
    more, n = brightness(nodes, "img", 192, 8, 1 / 255.0, 0.0)
    inits += more
    body_frame(nodes, inits, n)
    centroids(nodes, inits, COCO, 0.09, "k")
    inits += [const("c02", [0.02]), numpy_helper.from_array(np.array([1, 1, 17, 3], dtype=np.int64), "out_shape"),
              numpy_helper.from_array(np.array([2], dtype=np.int64), "ax2")]
    nodes += [
        # score = share / (share + 0.02): a window with no dark cells scores 0
        helper.make_node("Add", ["kshare", "c02"], ["kden"]),
        helper.make_node("Div", ["kshare", "kden"], ["kscore"]),
        helper.make_node("Unsqueeze", ["ky", "ax2"], ["ky3"]),
        helper.make_node("Unsqueeze", ["kx", "ax2"], ["kx3"]),
        helper.make_node("Unsqueeze", ["kscore", "ax2"], ["ks3"]),
        helper.make_node("Concat", ["ky3", "kx3", "ks3"], ["yxs"], axis=2),
        helper.make_node("Reshape", ["yxs", "out_shape"], ["output_0"]),
    ]
    g = helper.make_graph(nodes, "movenet_stand_in",
                          [helper.make_tensor_value_info("input", TensorProto.INT32, [1, 192, 192, 3])],
                          [helper.make_tensor_value_info("output_0", TensorProto.FLOAT, [1, 1, 17, 3])], inits)
    save(g, os.path.join(ROOT, "mocap", "movenet_lightning.onnx"))


def anchors():
    out = []
    for stride, per in ((8, 2), (16, 2), (32, 6)):
        fm = 224 // stride
        for y in range(fm):
            for x in range(fm):
                out += [((x + 0.5) / fm, (y + 0.5) / fm)] * per
    return np.array(out, dtype=np.float32)


def detector():
    # image is -1..1: mass = (v + 1) / 2
    nodes, inits = [], []
    more, n = brightness(nodes, "image", 224, 8, 0.5, 0.5)
    inits += more
    body_frame(nodes, inits, n)
    # the detector places no windows, so it needs no grid rows
    inits = [i for i in inits if i.name not in ("GXr", "GYr", "ones_row")]
    a = anchors()                                           # [2254, 2]
    aoff = np.zeros((len(a), 12), np.float32)
    for c in (0, 4, 6, 8, 10):
        aoff[:, c] = a[:, 0]
    for c in (1, 5, 7, 9, 11):
        aoff[:, c] = a[:, 1]
    # the 12 box values from [cx, cy, sd]: box centre and size, key point 0 at the centre (hips),
    # key point 1 2.2 spreads above it (over the head); points 2, 3 repeat them
    pick = np.zeros((3, 12), np.float32)
    pick[0, [0, 4, 6, 8, 10]] = 1; pick[1, [1, 5, 7, 9, 11]] = 1
    pick[2, 2] = 4; pick[2, 3] = 4; pick[2, [7, 11]] = -2.2
    inits += [const("pick", pick), const("aoff", aoff), const("det", [224.0]),
              const("ax", a[:, 0][None, :]), const("ay", a[:, 1][None, :]),
              const("k200", [200.0]), const("c4", [4.0]), const("c001", [0.01]),
              numpy_helper.from_array(np.array([1, len(a), 12], dtype=np.int64), "box_shape"),
              numpy_helper.from_array(np.array([1, len(a), 1], dtype=np.int64), "score_shape")]
    nodes += [
        helper.make_node("Concat", ["cx", "cy", "sd"], ["v3"], axis=1),
        helper.make_node("MatMul", ["v3", "pick"], ["v12"]),          # [1,12]
        helper.make_node("Sub", ["v12", "aoff"], ["rel"]),            # [2254,12]
        helper.make_node("Mul", ["rel", "det"], ["rel_px"]),
        helper.make_node("Reshape", ["rel_px", "box_shape"], ["boxes"]),
        # score: the anchor nearest the centre scores highest; no dark mass → very low
        helper.make_node("Sub", ["ax", "cx"], ["dx"]), helper.make_node("Sub", ["ay", "cy"], ["dy"]),
        helper.make_node("Mul", ["dx", "dx"], ["dx2"]), helper.make_node("Mul", ["dy", "dy"], ["dy2"]),
        helper.make_node("Add", ["dx2", "dy2"], ["d2"]),
        helper.make_node("Mul", ["d2", "k200"], ["d2k"]),
        helper.make_node("Sub", ["c4", "d2k"], ["s0"]),
        helper.make_node("Div", ["c001", "S"], ["empty"]),
        helper.make_node("Sub", ["s0", "empty"], ["s1"]),
        helper.make_node("Reshape", ["s1", "score_shape"], ["scores"]),
    ]
    g = helper.make_graph(nodes, "pose_detection_stand_in",
                          [helper.make_tensor_value_info("image", TensorProto.FLOAT, [1, 224, 224, 3])],
                          [helper.make_tensor_value_info("boxes", TensorProto.FLOAT, [1, len(a), 12]),
                           helper.make_tensor_value_info("scores", TensorProto.FLOAT, [1, len(a), 1])], inits)
    save(g, os.path.join(ROOT, "mocap3d", "pose_detection.onnx"))


def landmark(variant, pool):
    nodes, inits = [], []
    more, n = brightness(nodes, "image", 256, pool, 1.0, 0.0)
    inits += more
    body_frame(nodes, inits, n)
    centroids(nodes, inits, BP, 0.08, "k")
    k = len(BP)
    # landmarks: per point x*256, y*256, z 0, visibility and presence logits from the dark share
    toX = np.zeros((k, k * 5), np.float32); toY = np.zeros((k, k * 5), np.float32); toV = np.zeros((k, k * 5), np.float32)
    for i in range(k):
        toX[i, i * 5] = 256; toY[i, i * 5 + 1] = 256; toV[i, i * 5 + 3] = 1; toV[i, i * 5 + 4] = 1
    # world: metres about the hip centre (1.7 m person ≈ 0.75 crop), x right, y down, z 0
    m = 1.7 / 0.75
    W = np.zeros((k, 33), np.float32)
    for i in range(33):
        W[i, i] += m; W[23, i] -= m / 2; W[24, i] -= m / 2
    toWX = np.zeros((33, 117), np.float32); toWY = np.zeros((33, 117), np.float32)
    for i in range(33):
        toWX[i, i * 3] = 1; toWY[i, i * 3 + 1] = 1
    inits += [const("toX", toX), const("toY", toY), const("toV", toV), const("W", W), const("toWX", toWX),
              const("toWY", toWY), const("c02", [0.02]), const("c8", [8.0]), const("c3", [3.0]),
              const("ones_k", np.ones((k, 1)) / k), const("c01", [0.01]),
              const("joint", (np.arange(k) < 33)[None, :]), const("aux", (np.arange(k) >= 33)[None, :])]
    nodes += [
        helper.make_node("Add", ["kshare", "c02"], ["kden"]),
        helper.make_node("Div", ["kshare", "kden"], ["kconf"]),
        helper.make_node("Mul", ["kconf", "c8"], ["kc8"]),
        helper.make_node("Sub", ["kc8", "c3"], ["klogit"]),
        # the ROI points (33 on) stay where the template puts them on the figure's centre and size
        helper.make_node("Mul", ["kx", "joint"], ["kxj"]), helper.make_node("Mul", ["kx0", "aux"], ["kxa"]),
        helper.make_node("Add", ["kxj", "kxa"], ["kxf"]),
        helper.make_node("Mul", ["ky", "joint"], ["kyj"]), helper.make_node("Mul", ["ky0", "aux"], ["kya"]),
        helper.make_node("Add", ["kyj", "kya"], ["kyf"]),
        helper.make_node("MatMul", ["kxf", "toX"], ["lx"]),
        helper.make_node("MatMul", ["kyf", "toY"], ["ly"]),
        helper.make_node("MatMul", ["klogit", "toV"], ["lv"]),
        helper.make_node("Add", ["lx", "ly"], ["lxy"]),
        helper.make_node("Add", ["lxy", "lv"], ["landmarks"]),
        helper.make_node("MatMul", ["kx", "W"], ["wx"]),
        helper.make_node("MatMul", ["ky", "W"], ["wy"]),
        helper.make_node("MatMul", ["wx", "toWX"], ["wx3"]),
        helper.make_node("MatMul", ["wy", "toWY"], ["wy3"]),
        helper.make_node("Add", ["wx3", "wy3"], ["world"]),
        # presence: mean dark share over the windows, as a probability
        helper.make_node("MatMul", ["kshare", "ones_k"], ["share"]),
        helper.make_node("Add", ["share", "c01"], ["pden"]),
        helper.make_node("Div", ["share", "pden"], ["presence"]),
    ]
    g = helper.make_graph(nodes, "pose_landmark_stand_in",
                          [helper.make_tensor_value_info("image", TensorProto.FLOAT, [1, 256, 256, 3])],
                          [helper.make_tensor_value_info("landmarks", TensorProto.FLOAT, [1, k * 5]),
                           helper.make_tensor_value_info("world", TensorProto.FLOAT, [1, 117]),
                           helper.make_tensor_value_info("presence", TensorProto.FLOAT, [1, 1])], inits)
    save(g, os.path.join(ROOT, "mocap3d", "pose_landmark_%s.onnx" % variant))


def sources():
    """mocap3d/SOURCES.json: what each shipped model file is, with its SHA-256."""
    models = {}
    for name in ("pose_detection", "pose_landmark_full", "pose_landmark_lite"):
        with open(os.path.join(ROOT, "mocap3d", name + ".onnx"), "rb") as f:
            models[name] = {"onnxSha256": hashlib.sha256(f.read()).hexdigest(),
                            "origin": "stand-in made by this project", "generator": "stubs/gen/mocap_models.py"}
    with open(os.path.join(ROOT, "mocap3d", "SOURCES.json"), "w") as f:
        json.dump({"models": models}, f, indent=2, sort_keys=True)
        f.write("\n")


if __name__ == "__main__":
    movenet()
    detector()
    landmark("full", 8)
    landmark("lite", 16)
    sources()
