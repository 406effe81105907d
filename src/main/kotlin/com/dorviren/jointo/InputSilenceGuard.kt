package com.dorviren.jointo

/** Girişin yalnızca sıfır örnek üretip üretmediğini izler: [windowSec] boyunca
 *  izlenen kanallarda hiç sıfırdan farklı örnek gelmezse sessizlik şüphesi bildirilir;
 *  tek bir sıfırdan farklı örnek girişin duyulduğunu kanıtlar. */
class InputSilenceGuard(
    val sampleRate: Int,
    /** Sessizlik ilan edilmeden önce peş peşe gelmesi gereken salt-sıfır süre (saniye);
     *  [sampleRate] ile çerçeve sayısına çevrilir. */
    val windowSec: Double = 1.0,
) {
    @Volatile var suspected = false
        private set
    @Volatile var heard = false
        private set
    private var zeroFrames = 0L

    /** Bloğu işler. [map] içindeki kanallardan herhangi birinde sıfırdan farklı örnek
     *  varsa giriş duyulmuş sayılır. Döndürür: bu blok eşiği ilk geçiren miydi. */
    fun feed(block: FloatArray, frames: Int, stride: Int, map: List<Int>): Boolean {
        // Once heard, blocks are ignored and nothing is counted until reset.
        if (heard) return false
        for (i in 0 until frames) for (c in map) {
            // Interleaved layout: frame i, channel c sits at i * stride + c.
            if (block[i * stride + c] != 0f) {
                heard = true
                suspected = false
                return false
            }
        }
        zeroFrames += frames
        // At 48000 Hz and 1.0 s, 48000 all-zero frames are needed. The suspected check makes true
        // come back only once per reset.
        if (!suspected && zeroFrames >= (sampleRate * windowSec).toLong()) {
            suspected = true
            return true
        }
        return false
    }

    fun reset() {
        suspected = false
        heard = false
        zeroFrames = 0L
    }
}
