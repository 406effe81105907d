#!/usr/bin/env python3
"""Stand-in for the voice models of Tts.kt (Turkish text to speech on ONNX Runtime).

The real voice models can't be had, so this script writes a small model set with the same
resource names, input/output names and shapes that Tts.kt feeds and reads:

  ema-text.onnx     ids[1,N] int64                        -> h[1,N,2], dur[1,N] (frames per letter)
  ema-sound.onnx    h, dur, cw, wstart[1,N], fw[1,T] int64,
                    fp[1,T], noise[1,steps,T,2]           -> z[1,T,2]
  ema-decoder.onnx  z[1,2,T]                              -> wav[1,T*1920] (48 kHz)
  ema-tts.json      vocab, times, latent_dim, hop

It is no speech model: each letter has a loudness and a pitch, each frame takes the
duration-weighted mean of its word's letters, shaped by a rise and fall over the word, and the
decoder plays that as a buzzing tone (a fundamental with two overtones). Run with Debian's
python3-onnx:  /usr/bin/python3 stubs/tts/make_tts_model.py [out-dir]
"""
import json
import os
import sys

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
    os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "tts")
RATE, FPS = 48000, 25
HOP = RATE // FPS
LETTERS = " !\"%&'(),-./:;?abcdefghijklmnopqrstuvwxyzçğıöşü"
VOCAB = ["<pad>", "<unk>"] + list(LETTERS)
VOWELS = "aeıioöuü"


def letter(c):
    """(loudness, pitch 0..1, duration in frames) of one vocabulary entry."""
    if c in VOWELS:
        return 1.0, 0.3 + 0.1 * VOWELS.index(c), 1.7
    if c.isalpha():
        return 0.45, 0.2, 1.1
    if c in ",;:":
        return 0.0, 0.0, 3.0
    if c in ".!?":
        return 0.0, 0.0, 4.0
    return 0.0, 0.0, 0.8  # space, quotes, brackets, <pad>, <unk>


def save(graph, name):
    m = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 17)],
                          producer_name="jointo-stubs")
    m.ir_version = 8
    onnx.checker.check_model(m)
    onnx.save(m, os.path.join(OUT, name))


def f32(name, a):
    return numpy_helper.from_array(np.asarray(a, dtype=np.float32), name)


def i64(name, a):
    return numpy_helper.from_array(np.asarray(a, dtype=np.int64), name)


def text_model():
    table = [letter(c)[:2] for c in VOCAB]
    durs = [letter(c)[2] for c in VOCAB]
    nodes = [
        helper.make_node("Gather", ["table", "ids"], ["h"]),
        helper.make_node("Gather", ["durs", "ids"], ["dur"]),
    ]
    g = helper.make_graph(
        nodes, "ema-text",
        [helper.make_tensor_value_info("ids", TensorProto.INT64, [1, "N"])],
        [helper.make_tensor_value_info("h", TensorProto.FLOAT, [1, "N", 2]),
         helper.make_tensor_value_info("dur", TensorProto.FLOAT, [1, "N"])],
        [f32("table", table), f32("durs", durs)])
    save(g, "ema-text.onnx")


def sound_model():
    n = [
        # which letters belong to each frame's word: same[1,T,N]
        helper.make_node("Unsqueeze", ["fw", "ax2"], ["fw3"]),
        helper.make_node("Unsqueeze", ["cw", "ax1"], ["cw3"]),
        helper.make_node("Equal", ["fw3", "cw3"], ["same_b"]),
        helper.make_node("Cast", ["same_b"], ["same"], to=TensorProto.FLOAT),
        # weighted by letter duration, normalised per frame
        helper.make_node("Unsqueeze", ["dur", "ax1"], ["dur3"]),
        helper.make_node("Mul", ["same", "dur3"], ["w"]),
        helper.make_node("ReduceSum", ["w", "ax2"], ["wsum"], keepdims=1),
        helper.make_node("Max", ["wsum", "eps"], ["wsum1"]),
        helper.make_node("Div", ["w", "wsum1"], ["wn"]),
        helper.make_node("MatMul", ["wn", "h"], ["fh"]),                    # [1,T,2]
        # rise and fall over the word, on the loudness channel only: 0.35 + 0.65 sin(pi fp)
        helper.make_node("Mul", ["fp", "pi"], ["fpp"]),
        helper.make_node("Sin", ["fpp"], ["arch"]),
        helper.make_node("Mul", ["arch", "k065"], ["arch1"]),
        helper.make_node("Add", ["arch1", "k035"], ["arch2"]),
        helper.make_node("Unsqueeze", ["arch2", "ax2"], ["arch3"]),        # [1,T,1]
        helper.make_node("Split", ["fh", "two"], ["loud", "pitch"], axis=2),
        helper.make_node("Mul", ["loud", "arch3"], ["loud1"]),
        helper.make_node("Concat", ["loud1", "pitch"], ["fh1"], axis=2),
        # a little of the seeded noise (mean over the steps)
        helper.make_node("ReduceMean", ["noise"], ["nm"], axes=[1], keepdims=0),
        helper.make_node("Mul", ["nm", "k002"], ["ns"]),
        helper.make_node("Add", ["fh1", "ns"], ["z"]),
    ]
    g = helper.make_graph(
        n, "ema-sound",
        [helper.make_tensor_value_info("h", TensorProto.FLOAT, [1, "N", 2]),
         helper.make_tensor_value_info("dur", TensorProto.FLOAT, [1, "N"]),
         helper.make_tensor_value_info("cw", TensorProto.INT64, [1, "N"]),
         helper.make_tensor_value_info("wstart", TensorProto.INT64, [1, "N"]),
         helper.make_tensor_value_info("fw", TensorProto.INT64, [1, "T"]),
         helper.make_tensor_value_info("fp", TensorProto.FLOAT, [1, "T"]),
         helper.make_tensor_value_info("noise", TensorProto.FLOAT, [1, "S", "T", 2])],
        [helper.make_tensor_value_info("z", TensorProto.FLOAT, [1, "T", 2])],
        [i64("ax1", [1]), i64("ax2", [2]), i64("two", [1, 1]), f32("eps", 1e-6),
         f32("pi", np.pi), f32("k065", 0.65), f32("k035", 0.35), f32("k002", 0.02)])
    save(g, "ema-sound.onnx")


def decoder_model():
    n = [
        helper.make_node("Transpose", ["z"], ["zt"], perm=[0, 2, 1]),          # [1,T,2]
        helper.make_node("Split", ["zt", "two"], ["amp", "pit"], axis=2),      # [1,T,1] each
        helper.make_node("Relu", ["amp"], ["amp1"]),
        helper.make_node("Mul", ["amp1", "k05"], ["amp2"]),
        helper.make_node("Mul", ["pit", "k120"], ["pit1"]),
        helper.make_node("Add", ["pit1", "k110"], ["hz"]),                      # 110..230 Hz
        # hold each frame's value for HOP samples, then flatten to one sample line
        helper.make_node("Expand", ["amp2", "hopshape"], ["ampx"]),
        helper.make_node("Expand", ["hz", "hopshape"], ["hzx"]),
        helper.make_node("Reshape", ["ampx", "flat"], ["a"]),
        helper.make_node("Reshape", ["hzx", "flat"], ["f"]),
        # continuous phase: 2 pi cumsum(f) / RATE
        helper.make_node("CumSum", ["f", "one"], ["fc"]),
        helper.make_node("Mul", ["fc", "w"], ["ph"]),
        helper.make_node("Sin", ["ph"], ["s1"]),
        helper.make_node("Mul", ["ph", "k2"], ["ph2"]),
        helper.make_node("Sin", ["ph2"], ["s2"]),
        helper.make_node("Mul", ["ph", "k3"], ["ph3"]),
        helper.make_node("Sin", ["ph3"], ["s3"]),
        helper.make_node("Mul", ["s2", "k05"], ["s2a"]),
        helper.make_node("Mul", ["s3", "k025"], ["s3a"]),
        helper.make_node("Sum", ["s1", "s2a", "s3a"], ["tone"]),
        helper.make_node("Mul", ["tone", "a"], ["wav"]),
    ]
    g = helper.make_graph(
        n, "ema-decoder",
        [helper.make_tensor_value_info("z", TensorProto.FLOAT, [1, 2, "T"])],
        [helper.make_tensor_value_info("wav", TensorProto.FLOAT, [1, "L"])],
        [i64("two", [1, 1]), i64("hopshape", [1, 1, HOP]), i64("flat", [1, -1]),
         i64("one", 1), f32("w", 2 * np.pi / RATE), f32("k05", 0.5), f32("k025", 0.25),
         f32("k2", 2.0), f32("k3", 3.0), f32("k120", 120.0), f32("k110", 110.0)])
    save(g, "ema-decoder.onnx")


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    text_model()
    sound_model()
    decoder_model()
    with open(os.path.join(OUT, "ema-tts.json"), "w", encoding="utf-8") as f:
        json.dump({"vocab": VOCAB, "times": [1.0], "latent_dim": 2, "hop": HOP}, f,
                  ensure_ascii=False)
    print("wrote", os.path.normpath(OUT))
