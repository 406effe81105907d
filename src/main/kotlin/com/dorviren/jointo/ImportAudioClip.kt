package com.dorviren.jointo

import java.io.File

/** Sesi dosyadan çöz → AudioClip. */
fun importAudioClip(f: File, film: Film, ed: FilmEditor): AudioClip? =
    FilmMedia.audioClip(f, film, ed.t)
