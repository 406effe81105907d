#!/usr/bin/python3
"""BlazePose (MediaPipe, Apache-2.0) TFLite models → the ONNX files the motion capture loads.

Sources: the npm package @mediapipe/pose@0.5.1675469404
  (https://registry.npmjs.org/@mediapipe/pose/-/pose-0.5.1675469404.tgz, fetched with `npm pack`):
    package/pose_landmark_full.tflite, package/pose_landmark_lite.tflite,
    package/pose_solution_packed_assets.data — the person detector pose_detection.tflite, packed as
    bytes start..end listed in package/pose_solution_packed_assets_loader.js (the whole file here).

Outputs (stubs/src/main/resources/):
  mocap3d/pose_detection.onnx       "image" [1,224,224,3] float -1..1 → "boxes" [1,2254,12], "scores" [1,2254,1]
                                    (raw regressor offsets in detector pixels, raw score logits)
  mocap3d/pose_landmark_{full,lite}.onnx
                                    "image" [1,256,256,3] float 0..1 → "landmarks" [1,195] (39 × x, y, z,
                                    visibility logit, presence logit; pixels of the 256 crop),
                                    "world" [1,117] (39 × metres, hip centre origin), "presence" [1,1] (0..1)
  mocap/movenet_lightning.onnx      a stand-in for the 2D capture's MoveNet input and output, built on the
                                    converted real BlazePose networks (person detector → rotated 256x256
                                    region → landmark network, full): "input" int32 RGB [1,192,192,3] 0..255
                                    → [1,1,17,3] (y, x, score) in COCO-17 order, score = sigmoid(visibility)
  mocap3d/LICENSE (Apache-2.0), NOTICE, SOURCES.json (SHA-256 of each .onnx and of its .tflite);
  mocap/LICENSE and mocap/NOTICE (copies: the 2D file carries the same weights).

The converter reads the .tflite flatbuffer directly (field slots of TensorFlow Lite's public schema.fbs)
and maps the ops these three models use: CONV_2D, DEPTHWISE_CONV_2D, ADD, MAX_POOL_2D, PAD, RESHAPE,
CONCATENATION, RESIZE_BILINEAR, DEPTH_TO_SPACE, LOGISTIC, DEQUANTIZE (fp16 weights, kept as fp16
initialisers plus a Cast) and DENSIFY (the detector's sparse CSR weights, expanded here). Activations run
NCHW inside the ONNX graph; the NHWC input the code feeds is transposed once at the input. Only the
outputs the code reads are kept (the landmark models' segmentation and heatmap heads are pruned).

With --check the script also runs a plain numpy NHWC interpreter of each .tflite graph on a test input
and writes the input (<model>.in.f32) and its outputs (<model>.<tflite output>.f32, raw little-endian
float32) to /tmp/blazepose_check/, for comparison with the ONNX files run through onnxruntime (there is
no onnxruntime for this python; the Java one on the project's class path will do). When this was
written the ONNX outputs matched the numpy ones to within 1.3e-3 on outputs of magnitude up to 200.

Needs Debian's python3-onnx, python3-numpy:
  /usr/bin/python3 stubs/gen/blazepose_onnx.py [--src DIR-with-the-unpacked-npm-package] [--check]
                                               [--out resources folder, default stubs/src/main/resources]
"""
import argparse
import hashlib
import json
import os
import struct
import sys

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.abspath(os.path.join(HERE, "..", "src", "main", "resources"))
NPM_VERSION = "0.5.1675469404"
NPM_TGZ = "https://registry.npmjs.org/@mediapipe/pose/-/pose-%s.tgz" % NPM_VERSION
APACHE = "/usr/share/common-licenses/Apache-2.0"
OPSET = 13          # the stand-in movenet_lightning.onnx uses 16 (GridSample)


# --------------------------------------------------------------------------------------------------
# Minimal flatbuffer reading (tables, vectors, unions) for the TFLite schema
# --------------------------------------------------------------------------------------------------
class Table:
    def __init__(self, buf, pos):
        self.b = buf
        self.pos = pos
        self.vt = pos - struct.unpack_from("<i", buf, pos)[0]
        self.vlen = struct.unpack_from("<H", buf, self.vt)[0]

    def _off(self, slot):
        o = 4 + 2 * slot
        return struct.unpack_from("<H", self.b, self.vt + o)[0] if o < self.vlen else 0

    def scalar(self, slot, fmt, default=0):
        o = self._off(slot)
        return struct.unpack_from("<" + fmt, self.b, self.pos + o)[0] if o else default

    def _indirect(self, slot):
        o = self._off(slot)
        if not o:
            return None
        p = self.pos + o
        return p + struct.unpack_from("<I", self.b, p)[0]

    def table(self, slot):
        p = self._indirect(slot)
        return Table(self.b, p) if p is not None else None

    def _vector(self, slot):
        p = self._indirect(slot)
        if p is None:
            return None, 0
        return p + 4, struct.unpack_from("<I", self.b, p)[0]

    def tables(self, slot):
        p, n = self._vector(slot)
        if p is None:
            return []
        return [Table(self.b, p + 4 * k + struct.unpack_from("<I", self.b, p + 4 * k)[0]) for k in range(n)]

    def array(self, slot, dtype):
        p, n = self._vector(slot)
        if p is None:
            return None
        dt = np.dtype(dtype)
        return np.frombuffer(self.b, dtype=dt, count=n, offset=p).copy()

    def string(self, slot):
        a = self.array(slot, np.uint8)
        return None if a is None else a.tobytes().decode()


# TFLite enums used here (schema.fbs)
TT = {0: np.float32, 1: np.float16, 2: np.int32, 3: np.uint8, 4: np.int64, 9: np.int8}
OP = {0: "ADD", 2: "CONCATENATION", 3: "CONV_2D", 4: "DEPTHWISE_CONV_2D", 5: "DEPTH_TO_SPACE",
      6: "DEQUANTIZE", 14: "LOGISTIC", 17: "MAX_POOL_2D", 22: "RESHAPE", 23: "RESIZE_BILINEAR",
      34: "PAD", 124: "DENSIFY"}
ACT = {0: None, 1: "RELU", 2: "RELU_N1_TO_1", 3: "RELU6", 4: "TANH"}
SAME, VALID = 0, 1


class TfTensor:
    def __init__(self, t, bufs):
        self.name = t.string(3)
        self.shape = [int(x) for x in t.array(0, np.int32)]
        self.dtype = TT[t.scalar(1, "b")]
        data = bufs[t.scalar(2, "I")].array(0, np.uint8)
        self.data = data if data is not None and len(data) else None
        self.sparsity = t.table(6)

    def const(self):
        """The tensor's constant value (sparse tensors expanded), or None for an activation."""
        if self.data is None:
            return None
        vals = np.frombuffer(self.data.tobytes(), dtype=self.dtype)
        if self.sparsity is None:
            return vals.reshape(self.shape)
        return densify(vals, self.shape, self.sparsity)


def densify(vals, shape, sp):
    """Expands TFLite's sparse format (dense leading dimensions, CSR on the last one, no blocks)."""
    order = [int(x) for x in sp.array(0, np.int32)]
    block = sp.array(1, np.int32)
    assert order == list(range(len(shape))) and (block is None or len(block) == 0), "block sparsity"
    dims = sp.tables(2)
    kinds = {1: np.int32, 2: np.uint16, 3: np.uint8}
    for d in dims[:-1]:
        assert d.scalar(0, "b") == 0, "only the last dimension may be sparse"
    last = dims[-1]
    rows = int(np.prod(shape[:-1]))
    out = np.zeros((rows, shape[-1]), dtype=vals.dtype)
    if last.scalar(0, "b") == 0:
        out[:] = vals.reshape(rows, shape[-1])
    else:
        seg = last.table(3).array(0, kinds[last.scalar(2, "B")]).astype(np.int64)
        idx = last.table(5).array(0, kinds[last.scalar(4, "B")]).astype(np.int64)
        assert len(seg) == rows + 1 and seg[-1] == len(vals) == len(idx)
        r = np.repeat(np.arange(rows), np.diff(seg))
        out[r, idx] = vals
    return out.reshape(shape)


class TfOp:
    def __init__(self, op, codes):
        self.kind = OP.get(codes[op.scalar(0, "I")], "OP%d" % codes[op.scalar(0, "I")])
        self.inputs = [int(x) for x in op.array(1, np.int32)]
        self.outputs = [int(x) for x in op.array(2, np.int32)]
        self.opt = op.table(4)

    def o(self, slot, fmt="b", default=0):
        return self.opt.scalar(slot, fmt, default) if self.opt is not None else default


class TfModel:
    def __init__(self, path):
        self.raw = open(path, "rb").read()
        m = Table(self.raw, struct.unpack_from("<I", self.raw, 0)[0])
        codes = [max(c.scalar(0, "b"), c.scalar(3, "i")) for c in m.tables(1)]
        bufs = m.tables(4)
        sgs = m.tables(2)
        assert len(sgs) == 1
        sg = sgs[0]
        self.tensors = [TfTensor(t, bufs) for t in sg.tables(0)]
        self.inputs = [int(x) for x in sg.array(1, np.int32)]
        self.outputs = [int(x) for x in sg.array(2, np.int32)]
        self.ops = [TfOp(o, codes) for o in sg.tables(3)]
        self.producer = {o: op for op in self.ops for o in op.outputs}
        self.sha256 = hashlib.sha256(self.raw).hexdigest()

    def by_name(self, name):
        return next(i for i, t in enumerate(self.tensors) if t.name == name)

    def needed_ops(self, outs):
        need, stack = set(), list(outs)
        seen = set()
        while stack:
            t = stack.pop()
            if t in seen or t < 0:
                continue
            seen.add(t)
            op = self.producer.get(t)
            if op is not None and id(op) not in need:
                need.add(id(op))
                stack.extend(op.inputs)
        return [op for op in self.ops if id(op) in need]

    def const_value(self, t):
        """Constant folding through DENSIFY and DEQUANTIZE: (array in its stored dtype) or None."""
        v = self.tensors[t].const()
        if v is not None:
            return v
        op = self.producer.get(t)
        if op is not None and op.kind in ("DENSIFY", "DEQUANTIZE"):
            return self.const_value(op.inputs[0])
        return None


def same_pads(n, k, s, d=1):
    out = -(-n // s)
    total = max((out - 1) * s + (k - 1) * d + 1 - n, 0)
    return total // 2, total - total // 2


# --------------------------------------------------------------------------------------------------
# TFLite graph → ONNX nodes (NCHW inside)
# --------------------------------------------------------------------------------------------------
class Builder:
    def __init__(self, prefix=""):
        self.nodes, self.inits = [], []
        self.prefix = prefix
        self.n = 0

    def uid(self, base):
        self.n += 1
        return "%s%s_%d" % (self.prefix, base, self.n)

    def const(self, arr, base="c"):
        """An initialiser; fp16 arrays stay fp16 in the file and are cast to float32 in the graph."""
        name = self.uid(base)
        arr = np.ascontiguousarray(arr)
        self.inits.append(numpy_helper.from_array(arr, name))
        if arr.dtype == np.float16:
            out = self.uid(base + "_f32")
            self.node("Cast", [name], [out], to=TensorProto.FLOAT)
            return out
        return name

    def node(self, op, ins, outs, **attrs):
        self.nodes.append(helper.make_node(op, ins, outs, name=self.uid(op), **attrs))
        return outs[0]

    def act(self, x, kind, out):
        if kind is None:
            return self.node("Identity", [x], [out])
        if kind == "RELU":
            return self.node("Relu", [x], [out])
        if kind == "RELU6":
            return self.node("Clip", [x, self.const(np.float32(0)), self.const(np.float32(6))], [out])
        if kind == "RELU_N1_TO_1":
            return self.node("Clip", [x, self.const(np.float32(-1)), self.const(np.float32(1))], [out])
        if kind == "TANH":
            return self.node("Tanh", [x], [out])
        raise ValueError(kind)


def convert_into(b, m, input_nchw, out_map):
    """Adds the ops of [m] needed for out_map's tensors to builder [b]; the model input is [input_nchw]
    (NCHW). Returns {tflite output name: onnx name} (each output in the tflite's own layout)."""
    name = {}          # tflite tensor index → onnx value name (4-D values are NCHW)
    name[m.inputs[0]] = input_nchw
    outs = [m.by_name(k) for k in out_map]
    rank = lambda t: len(m.tensors[t].shape)
    nchw_axis = {0: 0, 1: 2, 2: 3, 3: 1}

    def val(t):
        if t in name:
            return name[t]
        c = m.const_value(t)
        if c is None:
            raise KeyError("no value for tensor %d %s" % (t, m.tensors[t].name))
        name[t] = b.const(c, "k")
        return name[t]

    def vname(t):
        return b.prefix + "t%d" % t

    for op in m.needed_ops(outs):
        k = op.kind
        o = op.outputs[0]
        if k in ("DENSIFY", "DEQUANTIZE"):
            if m.const_value(o) is not None:
                continue       # folded into the consumer's initialiser
            raise ValueError("%s of a non-constant" % k)
        if k in ("CONV_2D", "DEPTHWISE_CONV_2D"):
            x = val(op.inputs[0])
            w = m.const_value(op.inputs[1])
            bias = m.const_value(op.inputs[2]) if len(op.inputs) > 2 and op.inputs[2] >= 0 else None
            ish = m.tensors[op.inputs[0]].shape
            if k == "CONV_2D":
                pad_mode, sw, sh, act = op.o(0), op.o(1, "i"), op.o(2, "i"), op.o(3)
                dw, dh = op.o(4, "i", 1), op.o(5, "i", 1)
                wt = w.transpose(0, 3, 1, 2)                     # [O,kh,kw,I] → [O,I,kh,kw]
                group = 1
            else:
                pad_mode, sw, sh, mult, act = op.o(0), op.o(1, "i"), op.o(2, "i"), op.o(3, "i"), op.o(4)
                dw, dh = op.o(5, "i", 1), op.o(6, "i", 1)
                wt = w.transpose(3, 0, 1, 2)                     # [1,kh,kw,C*m] → [C*m,1,kh,kw]
                group = ish[3]
            kh, kw = wt.shape[2], wt.shape[3]
            if pad_mode == SAME:
                pt, pb = same_pads(ish[1], kh, sh, dh)
                pl, pr = same_pads(ish[2], kw, sw, dw)
            else:
                pt = pb = pl = pr = 0
            ins = [x, b.const(wt, "w")]
            if bias is not None:
                ins.append(b.const(bias, "b"))
            y = b.uid("conv") if ACT[act] else vname(o)
            b.node("Conv", ins, [y], strides=[sh, sw], dilations=[dh, dw], pads=[pt, pl, pb, pr],
                   group=group, kernel_shape=[kh, kw])
            name[o] = b.act(y, ACT[act], vname(o)) if ACT[act] else y
        elif k == "ADD":
            act = ACT[op.o(0)]
            ins = []
            for t in op.inputs[:2]:
                c = m.const_value(t)
                if c is not None and rank(op.outputs[0]) == 4 and c.ndim >= 1:
                    c = c.reshape(-1, 1, 1) if c.ndim == 1 else c.transpose(0, 3, 1, 2)
                    ins.append(b.const(c, "a"))
                else:
                    ins.append(val(t))
            y = b.uid("add") if act else vname(o)
            b.node("Add", ins, [y])
            name[o] = b.act(y, act, vname(o)) if act else y
        elif k == "MAX_POOL_2D":
            pad_mode, sw, sh, fw, fh, act = op.o(0), op.o(1, "i"), op.o(2, "i"), op.o(3, "i"), op.o(4, "i"), op.o(5)
            ish = m.tensors[op.inputs[0]].shape
            if pad_mode == SAME:
                pt, pb = same_pads(ish[1], fh, sh)
                pl, pr = same_pads(ish[2], fw, sw)
            else:
                pt = pb = pl = pr = 0
            y = b.uid("pool") if ACT[act] else vname(o)
            b.node("MaxPool", [val(op.inputs[0])], [y], kernel_shape=[fh, fw], strides=[sh, sw],
                   pads=[pt, pl, pb, pr])
            name[o] = b.act(y, ACT[act], vname(o)) if ACT[act] else y
        elif k == "PAD":
            p = m.const_value(op.inputs[1]).astype(np.int64)   # [4,2] NHWC
            assert rank(o) == 4
            order = [0, 3, 1, 2]
            pads = [p[a, 0] for a in order] + [p[a, 1] for a in order]
            name[o] = b.node("Pad", [val(op.inputs[0]), b.const(np.array(pads, np.int64), "pads")], [vname(o)],
                             mode="constant")
        elif k == "RESIZE_BILINEAR":
            align, half = op.o(2, "B"), op.o(3, "B")
            mode = "align_corners" if align else ("half_pixel" if half else "asymmetric")
            osh = m.tensors[o].shape
            sizes = np.array([osh[0], osh[3], osh[1], osh[2]], np.int64)
            name[o] = b.node("Resize", [val(op.inputs[0]), "", "", b.const(sizes, "sizes")], [vname(o)],
                             mode="linear", coordinate_transformation_mode=mode)
        elif k == "DEPTH_TO_SPACE":
            name[o] = b.node("DepthToSpace", [val(op.inputs[0])], [vname(o)], blocksize=op.o(0, "i"), mode="DCR")
        elif k == "RESHAPE":
            x = val(op.inputs[0])
            if rank(op.inputs[0]) == 4:
                x = b.node("Transpose", [x], [b.uid("nhwc")], perm=[0, 2, 3, 1])
            shape = m.tensors[o].shape
            assert len(shape) != 4, "reshape to 4-D"
            name[o] = b.node("Reshape", [x, b.const(np.array(shape, np.int64), "shape")], [vname(o)])
        elif k == "CONCATENATION":
            axis, act = op.o(0, "i"), ACT[op.o(1)]
            r = rank(o)
            axis = axis % r
            if r == 4:
                axis = nchw_axis[axis]
            y = b.uid("cat") if act else vname(o)
            b.node("Concat", [val(t) for t in op.inputs], [y], axis=axis)
            name[o] = b.act(y, act, vname(o)) if act else y
        elif k == "LOGISTIC":
            name[o] = b.node("Sigmoid", [val(op.inputs[0])], [vname(o)])
        else:
            raise ValueError("op not mapped: %s" % k)
    return {k: name[m.by_name(k)] for k in out_map}


def make_model(b, inputs, outputs, doc, opset=OPSET):
    g = helper.make_graph(b.nodes, "blazepose", inputs, outputs, initializer=b.inits)
    model = helper.make_model(g, opset_imports=[helper.make_opsetid("", opset)],
                              producer_name="stubs/gen/blazepose_onnx.py")
    model.ir_version = 7
    model.doc_string = doc
    onnx.checker.check_model(model)
    return model


def convert(m, size, out_map, doc):
    """Whole model: input "image" [1,size,size,3] NHWC float, outputs renamed by out_map."""
    b = Builder()
    x = b.node("Transpose", ["image"], [b.uid("nchw")], perm=[0, 3, 1, 2])
    got = convert_into(b, m, x, out_map)
    outs = []
    for k, new in out_map.items():
        b.node("Identity", [got[k]], [new])
        outs.append(helper.make_tensor_value_info(new, TensorProto.FLOAT, m.tensors[m.by_name(k)].shape))
    inp = helper.make_tensor_value_info("image", TensorProto.FLOAT, [1, size, size, 3])
    return make_model(b, [inp], outs, doc)


# BlazePose's 33 landmarks → COCO-17 (MoveNet's order)
COCO_FROM_BP = [0, 2, 5, 7, 8, 11, 12, 13, 14, 15, 16, 23, 24, 25, 26, 27, 28]


def anchors():
    """Centres (x, y) of the detector's 2254 SSD anchors, the order BlazePose.kt decodes them in."""
    strides = [8, 16, 32, 32, 32]
    out, layer = [], 0
    while layer < len(strides):
        last = layer
        while last < len(strides) and strides[last] == strides[layer]:
            last += 1
        fm = 224 // strides[layer]
        for y in range(fm):
            for x in range(fm):
                out.extend([((x + 0.5) / fm, (y + 0.5) / fm)] * ((last - layer) * 2))
        layer = last
    assert len(out) == 2254
    return np.array(out, np.float32)


DET_MIN_SCORE = 0.4
# The 2D stand-in runs the full landmark network: with the lite one, the raised arm of the self-check's
# drawn person came out 17-20° off in the mirrored frame and the small far person was lost.
MOVENET_LM = "full"


def movenet_standin(det, lm):
    """The 2D capture's MoveNet interface on top of the real BlazePose networks: the person detector picks the
    region (centre on the hips, turned towards the point above the head, as BlazePose.kt does), the region is
    sampled at 256x256 and run through the landmark network [lm] (full, see MOVENET_LM), and the COCO-17 points are mapped back
    into the 192x192 input. With no confident detection the whole input is the region."""
    b = Builder()
    f = b.node("Cast", ["input"], [b.uid("f")], to=TensorProto.FLOAT)
    f = b.node("Mul", [f, b.const(np.float32(1 / 255.0), "s")], [b.uid("unit")])
    img = b.node("Transpose", [f], [b.uid("nchw")], perm=[0, 3, 1, 2])            # [1,3,192,192] 0..1

    # -- detector on the whole input (224x224, -1..1)
    d = b.node("Resize", [img, "", "", b.const(np.array([1, 3, 224, 224], np.int64), "sizes")], [b.uid("r224")],
               mode="linear", coordinate_transformation_mode="half_pixel")
    d = b.node("Add", [b.node("Mul", [d, b.const(np.float32(2), "two")], [b.uid("d2")]),
                       b.const(np.float32(-1), "m1")], [b.uid("dn")])
    b.prefix = "det/"
    got = convert_into(b, det, d, {"Identity": "boxes", "Identity_1": "scores"})
    b.prefix = ""
    sc = b.node("Reshape", [got["Identity_1"], b.const(np.array([2254], np.int64), "shape")], [b.uid("sc")])
    best = b.node("ArgMax", [sc], [b.uid("best")], axis=0, keepdims=1)                # [1]
    conf = b.node("Sigmoid", [b.node("Gather", [sc, best], [b.uid("bs")], axis=0)], [b.uid("conf")])  # [1]
    bx = b.node("Reshape", [got["Identity"], b.const(np.array([2254, 12], np.int64), "shape")], [b.uid("bx")])
    bx = b.node("Gather", [bx, best], [b.uid("bb")], axis=0)                          # [1,12]
    anc = b.node("Gather", [b.const(anchors(), "anchors"), best], [b.uid("anc")], axis=0)  # [1,2]

    def cols(x, idx, base):
        return b.node("Gather", [x, b.const(np.array(idx, np.int64), "i")], [b.uid(base)], axis=1)

    inv = b.const(np.float32(1 / 224.0), "inv224")
    k0 = b.node("Add", [b.node("Mul", [cols(bx, [4, 5], "k0p"), inv], [b.uid("k0s")]), anc], [b.uid("k0")])
    k1 = b.node("Add", [b.node("Mul", [cols(bx, [6, 7], "k1p"), inv], [b.uid("k1s")]), anc], [b.uid("k1")])
    dv = b.node("Sub", [k1, k0], [b.uid("dv")])                                        # [1,2]
    ln = b.node("Sqrt", [b.node("ReduceSum", [b.node("Mul", [dv, dv], [b.uid("dd")]),
                                                   b.const(np.array([1], np.int64), "axis")], [b.uid("ss")],
                                keepdims=1)], [b.uid("len")])               # [1,1]
    ln = b.node("Max", [ln, b.const(np.float32(1e-3), "eps")], [b.uid("lenc")])
    u = b.node("Div", [dv, ln], [b.uid("u")])
    ok = b.node("Greater", [b.node("Reshape", [conf, b.const(np.array([1, 1], np.int64), "shape")], [b.uid("c11")]),
                            b.const(np.float32(DET_MIN_SCORE), "thr")], [b.uid("ok")])  # [1,1]
    # region: centre (cx, cy), side, and the turn as (cos, sin); the crop's up (0,-1) maps to (sin, -cos) = u
    cx = b.node("Where", [ok, cols(k0, [0], "cx0"), b.const(np.full((1, 1), 0.5, np.float32), "half")], [b.uid("cx")])
    cy = b.node("Where", [ok, cols(k0, [1], "cy0"), b.const(np.full((1, 1), 0.5, np.float32), "half")], [b.uid("cy")])
    side = b.node("Where", [ok, b.node("Mul", [ln, b.const(np.float32(2.5), "k25")], [b.uid("side0")]),
                            b.const(np.ones((1, 1), np.float32), "one")], [b.uid("side")])
    sn = b.node("Where", [ok, cols(u, [0], "sn0"), b.const(np.zeros((1, 1), np.float32), "zero")], [b.uid("sn")])
    cs = b.node("Where", [ok, b.node("Neg", [cols(u, [1], "cs0")], [b.uid("cs1")]),
                          b.const(np.ones((1, 1), np.float32), "one")], [b.uid("cs")])

    def place(uu, vv, base):
        """Region coordinates (u, v in -0.5..0.5) → input fractions (x, y): centre + R(rot)·(u, v)·side."""
        x = b.node("Add", [cx, b.node("Mul", [side, b.node("Sub", [b.node("Mul", [cs, uu], [b.uid("cu")]),
                                                                   b.node("Mul", [sn, vv], [b.uid("sv")])],
                                                           [b.uid("rx")])], [b.uid("sx")])], [b.uid(base + "x")])
        y = b.node("Add", [cy, b.node("Mul", [side, b.node("Add", [b.node("Mul", [sn, uu], [b.uid("su")]),
                                                                   b.node("Mul", [cs, vv], [b.uid("cv")])],
                                                           [b.uid("ry")])], [b.uid("sy")])], [b.uid(base + "y")])
        return x, y

    # -- sample the region at 256x256 (GridSample, pixel centres, zeros outside)
    g = (np.arange(256, dtype=np.float32) + 0.5) / 256 - 0.5
    gx, gy = place(b.const(np.tile(g, (256, 1)), "gu"), b.const(np.tile(g[:, None], (1, 256)), "gv"), "grid")
    two, m1 = b.const(np.float32(2), "two"), b.const(np.float32(-1), "m1")
    gx = b.node("Add", [b.node("Mul", [gx, two], [b.uid("gx2")]), m1], [b.uid("gxn")])
    gy = b.node("Add", [b.node("Mul", [gy, two], [b.uid("gy2")]), m1], [b.uid("gyn")])
    ax3 = b.const(np.array([0, 3], np.int64), "ax")
    grid = b.node("Concat", [b.node("Unsqueeze", [gx, ax3], [b.uid("gx4")]),
                             b.node("Unsqueeze", [gy, ax3], [b.uid("gy4")])], [b.uid("grid")], axis=3)
    crop = b.node("GridSample", [img, grid], [b.uid("crop")], mode="bilinear", padding_mode="zeros",
                  align_corners=0)                                                       # [1,3,256,256] 0..1

    # -- landmarks, COCO-17, back into the input
    b.prefix = "lm/"
    got = convert_into(b, lm, crop, {"Identity": "landmarks"})
    b.prefix = ""
    pts = b.node("Reshape", [got["Identity"], b.const(np.array([39, 5], np.int64), "shape")], [b.uid("lm")])
    pts = b.node("Gather", [pts, b.const(np.array(COCO_FROM_BP, np.int64), "idx")], [b.uid("coco")], axis=0)
    inv256, half = b.const(np.float32(1 / 256.0), "inv256"), b.const(np.float32(0.5), "h")
    lu = b.node("Sub", [b.node("Mul", [cols(pts, [0], "lx"), inv256], [b.uid("lxs")]), half], [b.uid("lu")])
    lv = b.node("Sub", [b.node("Mul", [cols(pts, [1], "ly"), inv256], [b.uid("lys")]), half], [b.uid("lv")])
    px, py = place(lu, lv, "kp")                                                         # [17,1] each
    score = b.node("Sigmoid", [cols(pts, [3], "vis")], [b.uid("score")])
    kp = b.node("Concat", [py, px, score], [b.uid("kp")], axis=1)
    b.node("Reshape", [kp, b.const(np.array([1, 1, 17, 3], np.int64), "shape")], ["output_0"])
    doc = ("Stand-in for the MoveNet Lightning interface the 2D capture loads (int32 RGB [1,192,192,3] 0..255 "
           "-> [1,1,17,3] (y, x, score), COCO-17), built by stubs/gen/blazepose_onnx.py on the real BlazePose "
           "networks of MediaPipe (Apache-2.0, npm @mediapipe/pose@%s): the person detector picks the region "
           "(as the 3D capture does; the whole input when no detection scores %.1f), the region is sampled at "
           "256x256 and run through the GHUM 3D landmark network (%s), and BlazePose landmarks 0, 2, 5, 7, 8, "
           "11-16, 23-28 are given as (y, x) in the input with score = sigmoid(visibility logit). It is not MoveNet."
           % (NPM_VERSION, DET_MIN_SCORE, MOVENET_LM))
    inp = helper.make_tensor_value_info("input", TensorProto.INT32, [1, 192, 192, 3])
    out = helper.make_tensor_value_info("output_0", TensorProto.FLOAT, [1, 1, 17, 3])
    return make_model(b, [inp], [out], doc, opset=16)


# --------------------------------------------------------------------------------------------------
# numpy reference interpreter (NHWC, straight from the tflite semantics) for --check
# --------------------------------------------------------------------------------------------------
def np_act(x, a):
    a = ACT[a]
    if a == "RELU":
        return np.maximum(x, 0)
    if a == "RELU6":
        return np.clip(x, 0, 6)
    if a == "RELU_N1_TO_1":
        return np.clip(x, -1, 1)
    if a == "TANH":
        return np.tanh(x)
    return x


def np_conv(x, w, bias, sh, sw, pad_mode, depthwise, dh=1, dw=1):
    n, h, wd, c = x.shape
    kh, kw = w.shape[1], w.shape[2]
    if pad_mode == SAME:
        pt, pb = same_pads(h, kh, sh, dh)
        pl, pr = same_pads(wd, kw, sw, dw)
    else:
        pt = pb = pl = pr = 0
    xp = np.pad(x, ((0, 0), (pt, pb), (pl, pr), (0, 0)))
    oh = (xp.shape[1] - (kh - 1) * dh - 1) // sh + 1
    ow = (xp.shape[2] - (kw - 1) * dw - 1) // sw + 1
    oc = w.shape[3] if depthwise else w.shape[0]
    out = np.zeros((n, oh, ow, oc), np.float32)
    for i in range(kh):
        for j in range(kw):
            patch = xp[:, i * dh: i * dh + (oh - 1) * sh + 1: sh, j * dw: j * dw + (ow - 1) * sw + 1: sw, :]
            if depthwise:
                mult = oc // c
                out += np.repeat(patch, mult, axis=3) * w[0, i, j, :]
            else:
                out += patch @ w[:, i, j, :].T
    if bias is not None:
        out += bias
    return out


def np_resize_bilinear(x, oh, ow, align, half):
    n, h, w, c = x.shape

    def coords(o, i):
        if align and o > 1:
            s = (i - 1) / (o - 1)
            src = np.arange(o) * s
        elif half:
            s = i / o
            src = np.maximum((np.arange(o) + 0.5) * s - 0.5, 0)
        else:
            src = np.arange(o) * (i / o)
        i0 = np.floor(src).astype(int)
        i1 = np.minimum(i0 + 1, i - 1)
        i0 = np.minimum(i0, i - 1)
        return i0, i1, (src - np.floor(src)).astype(np.float32)

    y0, y1, fy = coords(oh, h)
    x0, x1, fx = coords(ow, w)
    top = x[:, y0][:, :, x0] * (1 - fx)[None, None, :, None] + x[:, y0][:, :, x1] * fx[None, None, :, None]
    bot = x[:, y1][:, :, x0] * (1 - fx)[None, None, :, None] + x[:, y1][:, :, x1] * fx[None, None, :, None]
    return top * (1 - fy)[None, :, None, None] + bot * fy[None, :, None, None]


def np_run(m, x, out_names):
    v = {m.inputs[0]: x.astype(np.float32)}
    outs = [m.by_name(k) for k in out_names]

    def get(t):
        if t in v:
            return v[t]
        c = m.const_value(t)
        return c.astype(np.float32) if c.dtype == np.float16 else c

    for op in m.needed_ops(outs):
        k, o = op.kind, op.outputs[0]
        if k in ("DENSIFY", "DEQUANTIZE"):
            continue
        if k in ("CONV_2D", "DEPTHWISE_CONV_2D"):
            bias = get(op.inputs[2]) if len(op.inputs) > 2 and op.inputs[2] >= 0 else None
            if k == "CONV_2D":
                r = np_conv(get(op.inputs[0]), get(op.inputs[1]), bias, op.o(2, "i"), op.o(1, "i"), op.o(0), False,
                            op.o(5, "i", 1), op.o(4, "i", 1))
                v[o] = np_act(r, op.o(3))
            else:
                r = np_conv(get(op.inputs[0]), get(op.inputs[1]), bias, op.o(2, "i"), op.o(1, "i"), op.o(0), True,
                            op.o(6, "i", 1), op.o(5, "i", 1))
                v[o] = np_act(r, op.o(4))
        elif k == "ADD":
            v[o] = np_act(get(op.inputs[0]) + get(op.inputs[1]), op.o(0))
        elif k == "MAX_POOL_2D":
            x_ = get(op.inputs[0])
            sw, sh, fw, fh = op.o(1, "i"), op.o(2, "i"), op.o(3, "i"), op.o(4, "i")
            n, h, w, c = x_.shape
            if op.o(0) == SAME:
                pt, pb = same_pads(h, fh, sh)
                pl, pr = same_pads(w, fw, sw)
            else:
                pt = pb = pl = pr = 0
            xp = np.pad(x_, ((0, 0), (pt, pb), (pl, pr), (0, 0)), constant_values=-np.inf)
            oh, ow = (xp.shape[1] - fh) // sh + 1, (xp.shape[2] - fw) // sw + 1
            r = np.full((n, oh, ow, c), -np.inf, np.float32)
            for i in range(fh):
                for j in range(fw):
                    r = np.maximum(r, xp[:, i: i + (oh - 1) * sh + 1: sh, j: j + (ow - 1) * sw + 1: sw])
            v[o] = np_act(r, op.o(5))
        elif k == "PAD":
            v[o] = np.pad(get(op.inputs[0]), get(op.inputs[1]).astype(int))
        elif k == "RESIZE_BILINEAR":
            osh = m.tensors[o].shape
            v[o] = np_resize_bilinear(get(op.inputs[0]), osh[1], osh[2], op.o(2, "B"), op.o(3, "B"))
        elif k == "DEPTH_TO_SPACE":
            x_ = get(op.inputs[0])
            bs = op.o(0, "i")
            n, h, w, c = x_.shape
            v[o] = x_.reshape(n, h, w, bs, bs, c // bs // bs).transpose(0, 1, 3, 2, 4, 5).reshape(
                n, h * bs, w * bs, c // bs // bs)
        elif k == "RESHAPE":
            v[o] = get(op.inputs[0]).reshape(m.tensors[o].shape)
        elif k == "CONCATENATION":
            v[o] = np_act(np.concatenate([get(t) for t in op.inputs], axis=op.o(0, "i")), op.o(1))
        elif k == "LOGISTIC":
            v[o] = 1 / (1 + np.exp(-get(op.inputs[0])))
        else:
            raise ValueError(k)
    return [v[t] for t in outs]


# --------------------------------------------------------------------------------------------------
def sha256(path):
    return hashlib.sha256(open(path, "rb").read()).hexdigest()


def detector_path(src):
    """pose_detection.tflite inside pose_solution_packed_assets.data (offsets from the loader .js)."""
    js = open(os.path.join(src, "pose_solution_packed_assets_loader.js")).read()
    import re
    mm = re.search(r'"filename":\s*"([^"]*pose_detection\.tflite)",\s*"start":\s*(\d+),\s*"end":\s*(\d+)', js)
    assert mm, "pose_detection.tflite not listed in the packed assets loader"
    data = open(os.path.join(src, "pose_solution_packed_assets.data"), "rb").read()
    start, end = int(mm.group(2)), int(mm.group(3))
    out = "/tmp/blazepose_pose_detection.tflite"
    with open(out, "wb") as fh:
        fh.write(data[start:end])
    return out, "package/pose_solution_packed_assets.data, bytes %d..%d (%s)" % (start, end, mm.group(1))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--src", default="/tmp/mp/package", help="the unpacked npm package's package/ folder")
    ap.add_argument("--check", action="store_true")
    ap.add_argument("--out", default=RES, help="resources folder to write mocap/ and mocap3d/ into")
    a = ap.parse_args()
    src = a.src
    det_file, det_where = detector_path(src)
    jobs = [
        ("pose_detection", det_file, det_where, 224, {"Identity": "boxes", "Identity_1": "scores"}),
        ("pose_landmark_full", os.path.join(src, "pose_landmark_full.tflite"), "package/pose_landmark_full.tflite",
         256, {"Identity": "landmarks", "Identity_4": "world", "Identity_1": "presence"}),
        ("pose_landmark_lite", os.path.join(src, "pose_landmark_lite.tflite"), "package/pose_landmark_lite.tflite",
         256, {"Identity": "landmarks", "Identity_4": "world", "Identity_1": "presence"}),
    ]
    d3 = os.path.join(a.out, "mocap3d")
    d2 = os.path.join(a.out, "mocap")
    os.makedirs(d3, exist_ok=True)
    os.makedirs(d2, exist_ok=True)
    sources = {}
    models = {}
    for name, path, where, size, out_map in jobs:
        m = TfModel(path)
        models[name] = m
        doc = ("BlazePose GHUM 3D %s of MediaPipe (Apache-2.0), converted from the .tflite in the npm package "
               "@mediapipe/pose@%s (%s) by stubs/gen/blazepose_onnx.py" % (
                   "person detector" if name == "pose_detection" else "landmark network (%s)" % name.split("_")[-1],
                   NPM_VERSION, where))
        model = convert(m, size, out_map, doc)
        out = os.path.join(d3, name + ".onnx")
        onnx.save(model, out)
        sources[name] = {
            "onnxSha256": sha256(out),
            "sourceSha256": m.sha256,
            "url": "%s#%s" % (NPM_TGZ, where.split(",")[0]),
            "sourcePath": where,
            "npmPackage": "@mediapipe/pose@%s" % NPM_VERSION,
            "license": "Apache-2.0",
            "converter": "stubs/gen/blazepose_onnx.py",
        }
        print("%s: %d ops kept of %d, %.1f MB" % (name, len(m.needed_ops([m.by_name(k) for k in out_map])),
                                                   len(m.ops), os.path.getsize(out) / 1e6))
    mv = movenet_standin(models["pose_detection"], models["pose_landmark_" + MOVENET_LM])
    onnx.save(mv, os.path.join(d2, "movenet_lightning.onnx"))
    print("movenet_lightning (stand-in on pose_detection + pose_landmark_%s): %.1f MB"
          % (MOVENET_LM, os.path.getsize(os.path.join(d2, "movenet_lightning.onnx")) / 1e6))

    lic = open(APACHE).read()
    notice = (
        "BlazePose GHUM 3D pose models (MediaPipe)\n"
        "Copyright The MediaPipe Authors. Licensed under the Apache License, Version 2.0 (see LICENSE).\n\n"
        "pose_detection.onnx, pose_landmark_full.onnx and pose_landmark_lite.onnx (in mocap3d/) and the\n"
        "stand-in mocap/movenet_lightning.onnx carry the weights of MediaPipe's BlazePose person detector\n"
        "and BlazePose GHUM 3D landmark networks, published under the Apache License 2.0 in the npm package\n"
        "@mediapipe/pose@%s (%s):\n"
        "  pose_landmark_full.tflite, pose_landmark_lite.tflite, and pose_detection.tflite packed in\n"
        "  pose_solution_packed_assets.data.\n"
        "Changes: converted from TFLite to ONNX by stubs/gen/blazepose_onnx.py (same weights; fp16 weights\n"
        "kept as fp16, sparse weights expanded; input transposed from NHWC; outputs renamed; the landmark\n"
        "models' segmentation and heatmap outputs removed). movenet_lightning.onnx is not MoveNet: it chains\n"
        "the person detector and the landmark (full) network in the 2D capture's MoveNet input/output\n"
        "layout (COCO-17 keypoints).\n"
        "SOURCES.json lists each file's SHA-256 and the SHA-256 of the .tflite it came from.\n"
        % (NPM_VERSION, NPM_TGZ))
    for d in (d3, d2):
        open(os.path.join(d, "LICENSE"), "w").write(lic)
        open(os.path.join(d, "NOTICE"), "w").write(notice)
    with open(os.path.join(d3, "SOURCES.json"), "w") as fh:
        json.dump({"models": sources}, fh, indent=2, sort_keys=True)
        fh.write("\n")

    if a.check:
        check(models)


def check(models):
    """numpy reference outputs for the Java/onnxruntime comparison (see CheckOnnx in the printout)."""
    od = "/tmp/blazepose_check"
    os.makedirs(od, exist_ok=True)
    rng = np.random.default_rng(1)
    cases = [("pose_detection", 224, -1.0, 2.0, ["Identity", "Identity_1"]),
             ("pose_landmark_lite", 256, 0.0, 1.0, ["Identity", "Identity_4", "Identity_1"]),
             ("pose_landmark_full", 256, 0.0, 1.0, ["Identity", "Identity_4", "Identity_1"])]
    for name, size, lo, span, outs in cases:
        # a smooth random image, so the network sees something other than white noise
        base = rng.random((1, size // 16, size // 16, 3)).astype(np.float32)
        x = np.repeat(np.repeat(base, 16, axis=1), 16, axis=2) * 0.7 + rng.random((1, size, size, 3)).astype(np.float32) * 0.3
        x = (lo + span * x).astype(np.float32)
        x.tofile(os.path.join(od, name + ".in.f32"))
        res = np_run(models[name], x, outs)
        for k, r in zip(outs, res):
            r.astype(np.float32).tofile(os.path.join(od, "%s.%s.f32" % (name, k)))
        print("numpy reference %s: %s" % (name, ", ".join("%s %s" % (k, list(r.shape)) for k, r in zip(outs, res))))


if __name__ == "__main__":
    main()
