// Stand-in for a microphone, which this machine doesn't have. A javax.sound mixer provider, so the
// program reaches it exactly as it reaches a real capture device (AudioSystem.getMixerInfo,
// AudioSystem.getLine). It is there only when JOINTO_MIC_TONE (or -Djointo.mic.tone) gives a
// frequency in Hz; its line then yields that sine tone in real time.
package stubs.devices

import javax.sound.sampled.Mixer
import javax.sound.sampled.spi.MixerProvider

/** Offers the tone microphone when JOINTO_MIC_TONE is set, nothing otherwise. */
class ToneMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> =
        if (toneHz() != null) arrayOf(ToneMixer.INFO) else emptyArray()

    override fun getMixer(info: Mixer.Info?): Mixer {
        val hz = toneHz()
        require(hz != null && (info == null || info == ToneMixer.INFO)) { "no such mixer: $info" }
        return ToneMixer(hz)
    }

    companion object {
        /** The tone's frequency from JOINTO_MIC_TONE or -Djointo.mic.tone; null when neither is a number. */
        fun toneHz(): Double? =
            (System.getenv("JOINTO_MIC_TONE") ?: System.getProperty("jointo.mic.tone"))
                ?.toDoubleOrNull()?.takeIf { it > 0 }
    }
}
