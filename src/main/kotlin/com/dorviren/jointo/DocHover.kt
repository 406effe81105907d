package com.dorviren.jointo

import androidx.compose.runtime.internal.StabilityInferred

/** İmlecin üstünde durduğu alan: sayfa, tür, dikdörtgen ve döndürme açısı. */
@StabilityInferred(parameters = 0)
class DocHover(
    val page: Int,
    val kind: Int,
    val r: FloatArray,
    val rot: Float = 0f,
)
