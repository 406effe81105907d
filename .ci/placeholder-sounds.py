#!/usr/bin/env python3
"""Writes the placeholder sounds the code loads from the class path: /sfx/sfx_<id>.wav for each
SfxTrack and /music/music_<name>.wav for each MusicTrack. Each is a plain sine tone (16-bit mono)
with a short fade in and out, told apart by pitch: the effects (44.1 kHz, the rate the sound check
asks for) step up a semitone each from la3 (220 Hz) in catalogue order, 0.3 s long at about
-18 LUFS; the music beds (11 kHz) are do3 (131 Hz) upward by fifths with a noise click on every
beat, laid on the tempo, first beat and length of the track's cached grid in BeatSync.PACK, so the
beat analysis of the placeholder gives that grid back.
Run from the repository root: python3 .ci/placeholder-sounds.py
"""
import math
import os
import random
import re
import struct
import wave

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
SRC = os.path.join(ROOT, "src/main/kotlin/com/dorviren/jointo")
RES = os.path.join(ROOT, "src/main/resources")
SFX_RATE = 44100
MUSIC_RATE = 11025


def tone(path, hz, sec, level, rate, beats=None):
    """beats: (bpm, first beat s) puts a 30 ms decaying noise click on every beat."""
    n = int(round(sec * rate))
    fade = int(0.02 * rate)
    x = [level * min(1.0, i / fade, (n - 1 - i) / fade) * math.sin(2 * math.pi * hz * i / rate) for i in range(n)]
    if beats:
        bpm, first = beats
        rnd = random.Random(7)
        t, k = first, 0
        while t < sec:
            c = int(t * rate)
            acc = 0.6 if k % 4 == 0 else 0.4
            for s in range(int(0.03 * rate)):
                if c + s >= n:
                    break
                x[c + s] += acc * (rnd.random() * 2 - 1) * math.exp(-s / (0.006 * rate))
            k += 1
            t = first + k * 60.0 / bpm
    data = b"".join(struct.pack("<h", max(-32767, min(32767, int(v * 32767)))) for v in x)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(data)


def ids(file, pattern):
    with open(os.path.join(SRC, file), encoding="utf-8") as f:
        return re.findall(pattern, f.read(), re.M)


def grids():
    """BeatSync.PACK: res key -> (bpm, offset, duration)."""
    rows = ids("BeatSync.kt", r'"res:(music_[a-z]+)" to BeatGrid\(([0-9.]+)f, ([0-9.]+)f, ([0-9.]+)f')
    return {k: (float(b), float(o), float(d)) for k, b, o, d in rows}


if __name__ == "__main__":
    for k, sid in enumerate(ids("SfxTrack.kt", r'^\s+[A-Z_]+\("([a-z_]+)", SfxCat\.')):
        tone(os.path.join(RES, "sfx", "sfx_%s.wav" % sid), 220 * 2 ** (k / 12), 0.3, 0.15, SFX_RATE)
    pack = grids()
    for k, key in enumerate(ids("MusicTrack.kt", r'"res:(music_[a-z]+)"')):
        bpm, first, sec = pack[key]
        # At 11 kHz the analysis's 1024-sample window spans 93 ms and it finds a click about 25 ms
        # before it sounds, so the clicks come 20 ms after the cached first beat.
        tone(os.path.join(RES, "music", "%s.wav" % key), 130.81 * 1.5 ** k, sec, 0.2, MUSIC_RATE, (bpm, first + 0.02))
