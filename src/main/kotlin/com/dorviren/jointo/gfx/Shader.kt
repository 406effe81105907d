/*
 * Base wrapper around a Skia shader, which can only be constructed within the module.
 */
package com.dorviren.jointo.gfx

open class Shader internal constructor(internal val sk: org.jetbrains.skia.Shader) {
    enum class TileMode { CLAMP, REPEAT, MIRROR }
}
