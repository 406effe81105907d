package com.dorviren.jointo.gfx

/** Paint used for text drawing. */
class TextPaint(flags: Int = 0) : Paint(flags)
