/*
 * Pairs a Path with a dots FloatArray, both set once at construction.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Path

class BubbleShape(val path: Path, val dots: FloatArray)
