package com.dorviren.jointo

// ---- Ayar motoru --------------------------------------------------------
class AdjustRow(val label: String, val get: (PhotoEdit) -> Float,
                val set: (PhotoEdit, Float) -> PhotoEdit, val min: Float = -1f)
