/*
 * Resolves automatable parameter keys to value ranges and to unautomated base values, and overlays
 * automation lane values onto effect settings. target() finds a key's range in the track or master
 * list. base() and baseMaster() read the current value from a track or project, and instValue()
 * reads instrument values from JSON. lane() selects the active lane for a key. applyFx() copies a
 * source effect set into a reused destination and then overrides "fx." parameters with clamped
 * lane values at a bar position.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Otomasyon motoru: parametre yolu <-> değer çözümleme ve efektlere bindirme. */
object MusicAuto {
    /** Otomasyonlanabilir parametre: anahtar, etiket ve değer aralığı. */
    class Target(val key: String, val label: String, val min: Float, val max: Float)

    /**
     * Track parameters with their ranges; applyFx clamps each "fx." value with literal bounds
     * equal to these.
     */
    val TRACK = listOf(
        Target("gain", "Ses düzeyi (çarpan)", 0f, 4f),
        Target("pan", "Pan", -1f, 1f),
        Target("fx.lowpass", "Alçak geçiren", 0f, 1f),
        Target("fx.highpass", "Yüksek geçiren", 0f, 1f),
        Target("fx.reverb", "Yankı", 0f, 1f),
        Target("fx.delay", "Gecikme", 0f, 1f),
        Target("fx.feedback", "Geri besleme", 0f, 0.95f),
        Target("fx.comp", "Sıkıştırıcı", 0f, 1f),
        Target("eq.low", "Bas (EQ)", -24f, 12f),
        Target("eq.mid", "Orta (EQ)", -24f, 12f),
        Target("eq.high", "Tiz (EQ)", -24f, 12f),
        Target("send.a", "Gönderme A (yankı)", 0f, 1f),
        Target("send.b", "Gönderme B (eko)", 0f, 1f),
        Target("inst.cutoff", "Synth kesim frekansı", 20f, 20000f),
        Target("inst.resonance", "Synth rezonansı", 0f, 1f),
        Target("inst.drive", "Synth doyumu", 0f, 1f)
    )
    /**
     * Holds only some track keys, so target("pan", true) returns null.
     */
    val MASTER = listOf(
        Target("gain", "Ses düzeyi (çarpan)", 0f, 4f),
        Target("fx.lowpass", "Alçak geçiren", 0f, 1f),
        Target("fx.highpass", "Yüksek geçiren", 0f, 1f),
        Target("fx.reverb", "Yankı", 0f, 1f),
        Target("fx.delay", "Gecikme", 0f, 1f)
    )

    /**
     * Returns the first Target with a matching key from the chosen list, or null.
     */
    fun target(key: String, master: Boolean = false): Target? =
        (if (master) MASTER else TRACK).firstOrNull { it.key == key }

    /**
     * The gain base is the constant 1f, a neutral multiplier, and unlisted keys yield 0f.
     */
    fun base(t: MTrack, key: String): Float = when (key) {
        "gain" -> 1f; "pan" -> t.pan
        "fx.lowpass" -> t.fx.lowpass; "fx.highpass" -> t.fx.highpass
        "fx.reverb" -> t.fx.reverb; "fx.delay" -> t.fx.delay
        "fx.feedback" -> t.fx.feedback; "fx.comp" -> t.fx.comp
        "eq.low" -> t.eq.low; "eq.mid" -> t.eq.mid; "eq.high" -> t.eq.high
        "send.a" -> t.sendA; "send.b" -> t.sendB
        "inst.cutoff", "inst.resonance", "inst.drive" -> instValue(t.instrument, key)
        else -> 0f
    }

    val INST_PATH = mapOf(
        "inst.cutoff" to "filter.cutoff", "inst.resonance" to "filter.resonance", "inst.drive" to "drive"
    )

    /**
     * Example: "inst.cutoff" maps to "filter.cutoff", so this descends into "filter" and reads
     * "cutoff", defaulting to 8000 when j is null or a level is missing.
     */
    fun instValue(j: JSONObject?, key: String): Float {
        val path = INST_PATH[key] ?: return 0f
        val parts = path.split('.')
        var o: JSONObject? = j
        // A missing intermediate object makes o null, so the default is returned.
        for (p in parts.dropLast(1)) o = o?.optJSONObject(p)
        val def = when (key) { "inst.cutoff" -> 8000.0; "inst.resonance" -> 0.1; else -> 0.0 }
        return (o?.optDouble(parts.last(), def) ?: def).toFloat()
    }

    fun baseMaster(p: MusicProject, key: String): Float = when (key) {
        "gain" -> 1f; "fx.lowpass" -> p.master.lowpass; "fx.highpass" -> p.master.highpass
        "fx.reverb" -> p.master.reverb; "fx.delay" -> p.master.delay
        else -> 0f
    }

    /** Bu parça için etkin (açık ve noktalı) otomasyon şeridini döndürür. */
    fun lane(lanes: List<MAutoLane>, key: String): MAutoLane? =
        lanes.firstOrNull { it.target == key && it.on && it.points.isNotEmpty() }

    /**
     * Otomasyonlu efekt paramlarını [dst]'a (mevcut nesneyi yeniden kullanarak)
     * yazar. Yalnızca fx parametreleri.
     */
    fun applyFx(lanes: List<MAutoLane>, bar: Double, src: MFx, dst: MFx): MFx {
        // dst is reused across calls, so every field is copied first; otherwise parameters without
        // a lane value would keep values from an earlier bar.
        dst.reverb = src.reverb; dst.delay = src.delay; dst.delayBeats = src.delayBeats
        dst.feedback = src.feedback; dst.lowpass = src.lowpass; dst.highpass = src.highpass
        dst.comp = src.comp; dst.limiter = src.limiter
        dst.compThreshold = src.compThreshold; dst.compRatio = src.compRatio; dst.compMakeup = src.compMakeup
        for (lane in lanes) {
            if (!lane.target.startsWith("fx.")) continue
            // A lane with no value at this bar leaves the copied source value.
            val v = lane.valueAt(bar) ?: continue
            // When several lanes share a target, the last one in the list wins.
            when (lane.target) {
                "fx.reverb" -> dst.reverb = v.coerceIn(0f, 1f)
                "fx.delay" -> dst.delay = v.coerceIn(0f, 1f)
                "fx.feedback" -> dst.feedback = v.coerceIn(0f, 0.95f)
                "fx.lowpass" -> dst.lowpass = v.coerceIn(0f, 1f)
                "fx.highpass" -> dst.highpass = v.coerceIn(0f, 1f)
                "fx.comp" -> dst.comp = v.coerceIn(0f, 1f)
            }
        }
        // Returns the same dst instance that was passed in.
        return dst
    }
}
