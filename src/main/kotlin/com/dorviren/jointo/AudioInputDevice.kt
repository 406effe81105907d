package com.dorviren.jointo

import javax.sound.sampled.Mixer

/** Bir ses giriş aygıtı. */
data class AudioInputDevice(
    val id: String,
    val name: String,
    val description: String,
    val maxChannels: Int,
    val sampleRates: List<Int>,
    internal val mixer: Mixer.Info?,
) {
    /**
     * The null mixer marks the default device, so users of mixer must accept null.
     */
    companion object {
        /** Varsayılan aygıt: iki kanal, ortak örnekleme hızları, mikser yok. */
        val DEFAULT = AudioInputDevice(
            "default", "", "", 2, AudioInputs.COMMON_RATES, null,
        )
    }
}
