package com.dorviren.jointo

import java.io.File

/** Sesi dosyadan çöz → AudioClip. */
actual fun importAudioClip(f: File, film: Film, ed: FilmEditor): AudioClip? =
    FilmMedia.audioClip(f, film, ed.t)
