package com.dorviren.jointo

import java.io.File

/** 3D varlıklarının dizinleri; her erişimde dizin yoksa oluşturulur. */
object Assets3DDirs {
    /** İçeri alınabilen model uzantıları. */
    val MODEL_EXTS = setOf("glb", "gltf", "fbx", "dae", "obj", "vrm", "j3m")

    /** Kullanıcının 3D modelleri. */
    val models: File get() = File(AppDirs.files, "models3d").apply { mkdirs() }

    /** 3D kütüphane dizini. */
    val library: File get() = File(AppDirs.files, "library3d").apply { mkdirs() }

    /** Sahne önbelleği. */
    val cache: File get() = File(AppDirs.cache, "scene3d").apply { mkdirs() }
}
