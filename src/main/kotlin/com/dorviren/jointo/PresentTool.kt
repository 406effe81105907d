package com.dorviren.jointo

/** Sunum sırasında seçili araç. */
enum class PresentTool { NONE, LASER, PEN }
