/*
 * Extensions reading a Typeface's Skia face; a missing face counts as not italic.
 */
package com.dorviren.jointo.gfx

val Typeface.isItalic: Boolean get() = sk?.fontStyle?.slant?.let { it != org.jetbrains.skia.FontSlant.UPRIGHT } ?: false
val Typeface.skia: org.jetbrains.skia.Typeface? get() = sk
