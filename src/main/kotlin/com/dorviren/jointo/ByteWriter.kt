package com.dorviren.jointo

import java.io.ByteArrayOutputStream

/**
 * 정수/실수를 리틀 또는 빅엔디언으로 쓰는 간단한 바이트 버퍼.
 */
class ByteWriter(val little: Boolean) {
    val o = ByteArrayOutputStream()

    /**
     * Only the low 8 bits are written, so callers can pass shifted values without masking.
     */
    fun u8(v: Int) = o.write(v and 0xFF)

    fun i16(v: Int) {
        if (little) {
            u8(v); u8(v shr 8)
        } else {
            u8(v shr 8); u8(v)
        }
    }

    fun i32(v: Int) {
        if (little) {
            u8(v); u8(v shr 8); u8(v shr 16); u8(v shr 24)
        } else {
            u8(v shr 24); u8(v shr 16); u8(v shr 8); u8(v)
        }
    }

    /** 부동소수의 비트를 엔디언에 맞는 4바이트로 적는다. */
    fun f32(v: Float) = i32(java.lang.Float.floatToIntBits(v))

    /** 0xAARRGGBB 색을 알파, 파랑, 초록, 빨강 순의 4바이트로 쓴다. */
    fun col(argb: Int) {
        // The little flag is ignored here. For example, 0xFF336699 always writes FF, 99, 66, 33.
        u8(argb ushr 24)
        u8(argb)
        u8(argb shr 8)
        u8(argb shr 16)
    }
}
