package com.dorviren.jointo

/**
 * Canlı pad kaydını projeye yeni bir parça olarak ekler.
 */
object MusicLive {
    /**
     * Yakalanan [hits]'ten bir parça oluşturur. Kazanç çalınan velocity ile
     * ölçeklenir; ONESHOT dışındaki kiplerde uzunluk basılı tutma süresidir
     * (süre yoksa tam örnek).
     */
    fun clips(p: MusicProject, hits: List<MusicPlayer.RecHit>): MTrack {
        // The new track's colour comes from the current track count, so it differs from the
        // previous track's colour.
        val t = MTrack(MusicNames.newId(), td("Canlı kayıt"),
            MusicColors.track(p.tracks.size))
        for (h in hits) {
            // A hit is skipped if its pad index is out of range, the pad has no file or the sample
            // is not loaded.
            val pad = p.pads.getOrNull(h.pad) ?: continue
            val src = pad.file ?: continue   // dosyası olmayan pad — atla
            val msm = MusicSamples.get(src) ?: continue
            val sl = msm.seconds
            val a = pad.trimStart * sl
            // The region is at least 10 ms long, even when trimEnd is not after trimStart.
            val b = (pad.trimEnd * sl).coerceAtLeast(a + 0.01)
            // Pitch is in semitones, so +12 halves the time: a 2 s region at pitch 12 plays 1 s.
            val full = (b - a) / 2.0.pow(pad.pitch / 12.0)
            val dur = when {
                pad.mode == PadMode.ONESHOT -> full           // tek atış: tam örnek
                h.durSec > 0.0 -> h.durSec                    // basılı tutma süresi
                else -> full                                  // süre yok → tam örnek
            }
            // Velocity 0 gives 0.25× the pad gain and velocity 1 gives full gain.
            t.clips.add(MClip(MusicNames.newId(),
                pad.name.ifBlank { td("Pad") + " ${h.pad + 1}" },
                src, ClipKind.AUDIO, startSec = h.sec, lengthSec = dur.coerceAtLeast(0.01), offsetSec = a,
                repeat = pad.mode == PadMode.LOOP, gain = pad.gain * (0.25f + 0.75f * h.vel), pitch = pad.pitch))
        }
        return t
    }

    /** [projectId] projesine [hits]'ten oluşan parçayı ekler ve kaydeder. */
    fun commit(projectId: String, hits: List<MusicPlayer.RecHit>) {
        // If the project is missing, nothing is added or saved.
        val p = MusicStore.load(projectId) ?: return
        p.tracks.add(clips(p, hits))
        MusicStore.save(p)
    }

    private fun Double.pow(x: Double): Double = Math.pow(this, x)
}
