package com.dorviren.jointo

import java.io.File

/** Resim dosyasından sahne oluştur. */
fun importScene(store: ProjectStore, film: Film, f: File): Project? =
    FilmMedia.sceneFromImage(store, film, f)
