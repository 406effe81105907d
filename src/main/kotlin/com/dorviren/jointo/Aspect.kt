/*
 * Preset canvas shapes whose pixel size matches the ratio label, for example 4:5 as 864×1080.
 */
package com.dorviren.jointo

enum class Aspect(val label: String, val w: Int, val h: Int) {
    SQUARE("1:1", 1000, 1000),
    PORTRAIT("9:16", 720, 1280),
    LANDSCAPE("16:9", 1280, 720),
    CLASSIC("3:4", 810, 1080),
    CINEMA("21:9", 1680, 720),
    FEED("4:5", 864, 1080),
}
