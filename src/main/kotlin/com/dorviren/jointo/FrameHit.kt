/*
 * Integer codes for frame hit-test results, NONE (0) through PLUS_END (4).
 */
package com.dorviren.jointo

// 命中测试
object FrameHit {
    const val NONE = 0; const val BODY = 1; const val EDGE = 2
    const val PLUS_BETWEEN = 3; const val PLUS_END = 4
}
