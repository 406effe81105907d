#!/usr/bin/env python3
"""Writes the placeholder sounds the code loads from the class path: /sfx/sfx_<id>.wav for each
SfxTrack and /music/music_<name>.wav for each MusicTrack. Each is a plain sine tone (11 kHz, 16-bit
mono) with a short fade in and out, told apart by pitch: the effects step up a semitone each from
la3 (220 Hz) in catalogue order, 0.25 s long; the music beds are 2 s, do3 (131 Hz) upward by fifths.
Run from the repository root: python3 .ci/placeholder-sounds.py
"""
import math
import os
import re
import struct
import wave

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
SRC = os.path.join(ROOT, "001_com/src/main/java/com/dorviren/jointo")
RES = os.path.join(ROOT, "001_com/src/main/resources")
RATE = 11025


def tone(path, hz, sec, level):
    n = int(sec * RATE)
    fade = int(0.02 * RATE)
    data = bytearray()
    for i in range(n):
        g = min(1.0, i / fade, (n - 1 - i) / fade)
        data += struct.pack("<h", int(level * g * 32767 * math.sin(2 * math.pi * hz * i / RATE)))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(bytes(data))


def ids(file, pattern):
    with open(os.path.join(SRC, file), encoding="utf-8") as f:
        return re.findall(pattern, f.read(), re.M)


if __name__ == "__main__":
    for k, sid in enumerate(ids("SfxTrack.kt", r'^\s+[A-Z_]+\("([a-z_]+)", SfxCat\.')):
        tone(os.path.join(RES, "sfx", "sfx_%s.wav" % sid), 220 * 2 ** (k / 12), 0.25, 0.6)
    for k, key in enumerate(ids("MusicTrack.kt", r'"res:(music_[a-z]+)"')):
        tone(os.path.join(RES, "music", "%s.wav" % key), 130.81 * 1.5 ** k, 2.0, 0.5)
