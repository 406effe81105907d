/*
 * Holds every setting of one synthesizer voice as mutable fields and converts it to and from
 * nested JSON. fromJson starts from a fresh instance and, when the "preset" key names a built-in
 * preset, copies that preset in as a baseline. Each explicit key then overrides the baseline, so a
 * missing key keeps the baseline or class default. toJson writes every field back on top of the
 * keys carried in extra, and copy chains the two. Wave, filter and LFO choices are stored as
 * indexes into the companion's name lists and written out as names.
 */
package com.dorviren.jointo.instruments

import org.json.JSONObject

/**
 * Full description of one synthesizer voice.
 */
class SynthParams {

    /**
     * toJson always writes this name, so the next fromJson re-applies the preset as a baseline
     * when the name is built in; an empty name means no baseline.
     */
    var preset = ""

    // --- Oscillators ---
    var osc1Wave = 1; var osc1Semi = 0f; var osc1Fine = 0f   // waves: sine saw square tri
    var osc2Wave = 1; var osc2Semi = 0f; var osc2Fine = 0f
    var oscMix = 0f
    var noise = 0f

    // --- Unison ---
    var unison = 1             // 1..7
    /**
     * fromJson clamps unison to 1..7, so 9 becomes 7 and 0 becomes 1; a value assigned directly is
     * not clamped.
     */
    var unisonDetune = 0f
    var unisonSpread = 0f

    // --- Filter ---
    var filterType = 0         // lowpass highpass bandpass
    /**
     * filterType indexes FILTERS the same way, so toJson needs it in 0..2; the default 0 is
     * "lowpass".
     */
    var cutoff = 8000f
    var resonance = 0.1f
    var filterEnvAmount = 0f
    var keyTrack = 0f
    var velToCutoff = 0f

    // --- Envelopes ---
    val ampEnv = Adsr().apply { set(0.005f, 0.2f, 0.8f, 0.25f) }
    /**
     * Both envelopes are read-only references changed in place through set and load, with
     * arguments in attack, decay, sustain, release order.
     */
    val filterEnv = Adsr().apply { set(0.005f, 0.3f, 0.0f, 0.3f) }

    // --- LFO ---
    var lfoWave = 0            // sine triangle square saw
    /**
     * lfoWave indexes LFOS, whose order differs from WAVES: 1 is "triangle" here but "saw" for the
     * oscillators.
     */
    var lfoRate = 5f
    var lfoToPitch = 0f
    var lfoToCutoff = 0f
    var lfoToAmp = 0f

    // --- Performance ---
    var glide = 0f
    var glideAlways = true
    var legato = true
    /**
     * fromJson clamps polyphony to 1..16; direct assignment is not clamped.
     */
    var polyphony = 8
    var mono = false

    // --- Output ---
    var drive = 0f
    var gain = 0.5f

    // unknown JSON keys, carried through toJson
    var extra = JSONObject()

    /**
     * toJson writes every field, so any preset baseline that fromJson applies is fully overridden
     * and the copy matches this instance, envelopes included.
     */
    fun copy(): SynthParams = fromJson(toJson())

    fun toJson(): JSONObject {
        // The nested groups use the same key names that fromJson reads, so the output parses back
        // to the same values.
        val j = copyJson(extra)
        j.put("preset", preset)
        j.put("osc1", JSONObject().put("wave", WAVES[osc1Wave])
            .put("semi", jf(osc1Semi)).put("fine", jf(osc1Fine)))
        j.put("osc2", JSONObject().put("wave", WAVES[osc2Wave])
            .put("semi", jf(osc2Semi)).put("fine", jf(osc2Fine)))
        j.put("oscMix", jf(oscMix)).put("noise", jf(noise))
        j.put("unison", unison).put("unisonDetune", jf(unisonDetune))
            .put("unisonSpread", jf(unisonSpread))
        j.put("filter", JSONObject().put("type", FILTERS[filterType])
            .put("cutoff", jf(cutoff))
            .put("resonance", jf(resonance))
            .put("envAmount", jf(filterEnvAmount))
            .put("keyTrack", jf(keyTrack))
            .put("velocity", jf(velToCutoff)))
        j.put("ampEnv", ampEnv.toJson())
        j.put("filterEnv", filterEnv.toJson())
        j.put("lfo", JSONObject().put("wave", LFOS[lfoWave])
            .put("rate", jf(lfoRate)).put("pitch", jf(lfoToPitch))
            .put("cutoff", jf(lfoToCutoff)).put("amp", jf(lfoToAmp)))
        j.put("glide", jf(glide)).put("glideAlways", glideAlways)
        j.put("legato", legato).put("polyphony", polyphony).put("mono", mono)
        j.put("drive", jf(drive)).put("gain", jf(gain))
        return j
    }

    /**
     * Loads all of b's settings by serializing b and parsing the result without its preset key,
     * then takes b's preset name. This instance keeps its own extra. fromJson calls this on a
     * fresh instance before it applies the explicit keys.
     */
    private fun copyFrom(b: SynthParams) {
        val j = b.toJson()
        val keep = extra
        // Parsing j unchanged would loop: its preset key would make fromJson fetch the preset and
        // call copyFrom again, with no end.
        val src = fromJsonNoPreset(j)
        osc1Wave = src.osc1Wave; osc1Semi = src.osc1Semi; osc1Fine = src.osc1Fine
        osc2Wave = src.osc2Wave; osc2Semi = src.osc2Semi; osc2Fine = src.osc2Fine
        oscMix = src.oscMix; noise = src.noise
        unison = src.unison; unisonDetune = src.unisonDetune; unisonSpread = src.unisonSpread
        filterType = src.filterType; cutoff = src.cutoff; resonance = src.resonance
        filterEnvAmount = src.filterEnvAmount; keyTrack = src.keyTrack; velToCutoff = src.velToCutoff
        // The envelopes are updated through set rather than replaced, because ampEnv and filterEnv
        // are vals.
        ampEnv.set(src.ampEnv.attack, src.ampEnv.decay, src.ampEnv.sustain, src.ampEnv.release)
        filterEnv.set(src.filterEnv.attack, src.filterEnv.decay, src.filterEnv.sustain, src.filterEnv.release)
        lfoWave = src.lfoWave; lfoRate = src.lfoRate; lfoToPitch = src.lfoToPitch
        lfoToCutoff = src.lfoToCutoff; lfoToAmp = src.lfoToAmp
        glide = src.glide; glideAlways = src.glideAlways; legato = src.legato
        polyphony = src.polyphony; mono = src.mono
        drive = src.drive; gain = src.gain
        preset = b.preset
        extra = keep
    }

    // parse without the "preset" key so the preset baseline is not applied again
    private fun fromJsonNoPreset(j: JSONObject): SynthParams =
        fromJson(copyJson(j).apply { remove("preset") })

    companion object {
        val WAVES = listOf("sine", "saw", "square", "triangle")
        val FILTERS = listOf("lowpass", "highpass", "bandpass")
        val LFOS = listOf("sine", "triangle", "square", "saw")
        // Every name here has a matching branch in preset.
        val PRESETS = listOf("supersaw_lead", "warm_pad", "pluck", "sub_bass", "reese_bass", "acid")

        // Gives the position of s in list, or d when s is absent. For example, idx(WAVES,
        // "square", 1) gives 2, while a missing key, which optString reads as "", keeps d.
        private fun idx(list: List<String>, s: String, d: Int) = list.indexOf(s).takeIf { it >= 0 } ?: d

        fun fromJson(o: JSONObject): SynthParams {
            val p = SynthParams()
            // a named preset is a baseline; explicit fields override it
            val name = o.optString("preset")
            // An unknown or empty name applies no baseline, but the name is still stored on the
            // next lines and written back by toJson.
            if (name.isNotEmpty()) preset(name)?.let { p.copyFrom(it) }
            p.extra = copyJson(o)
            p.preset = o.optString("preset", p.preset)

            // Each group is optional. For an absent group or key, the current value is passed as
            // the fallback: either the preset baseline or the class default.
            o.optJSONObject("osc1")?.let {
                p.osc1Wave = idx(WAVES, it.optString("wave"), p.osc1Wave)
                p.osc1Semi = f(it, "semi", p.osc1Semi); p.osc1Fine = f(it, "fine", p.osc1Fine)
            }
            o.optJSONObject("osc2")?.let {
                p.osc2Wave = idx(WAVES, it.optString("wave"), p.osc2Wave)
                p.osc2Semi = f(it, "semi", p.osc2Semi); p.osc2Fine = f(it, "fine", p.osc2Fine)
            }
            p.oscMix = f(o, "oscMix", p.oscMix)
            p.noise = f(o, "noise", p.noise)
            // Worked example: an input unison of 12 is stored as 7.
            p.unison = o.optInt("unison", p.unison).coerceIn(1, 7)
            p.unisonDetune = f(o, "unisonDetune", p.unisonDetune)
            p.unisonSpread = f(o, "unisonSpread", p.unisonSpread)

            o.optJSONObject("filter")?.let {
                p.filterType = idx(FILTERS, it.optString("type"), p.filterType)
                p.cutoff = f(it, "cutoff", p.cutoff)
                p.resonance = f(it, "resonance", p.resonance)
                p.filterEnvAmount = f(it, "envAmount", p.filterEnvAmount)
                p.keyTrack = f(it, "keyTrack", p.keyTrack)
                p.velToCutoff = f(it, "velocity", p.velToCutoff)
            }
            // optJSONObject yields null for a missing or non-object key, and that null is passed
            // to load without the ?.let guard the other groups use.
            p.ampEnv.load(o.optJSONObject("ampEnv"))
            p.filterEnv.load(o.optJSONObject("filterEnv"))
            o.optJSONObject("lfo")?.let {
                p.lfoWave = idx(LFOS, it.optString("wave"), p.lfoWave)
                p.lfoRate = f(it, "rate", p.lfoRate)
                p.lfoToPitch = f(it, "pitch", p.lfoToPitch)
                p.lfoToCutoff = f(it, "cutoff", p.lfoToCutoff)
                p.lfoToAmp = f(it, "amp", p.lfoToAmp)
            }
            p.glide = f(o, "glide", p.glide)
            p.glideAlways = o.optBoolean("glideAlways", p.glideAlways)
            p.legato = o.optBoolean("legato", p.legato)
            // Worked example: an input polyphony of 32 is stored as 16, and 0 is stored as 1.
            p.polyphony = o.optInt("polyphony", p.polyphony).coerceIn(1, 16)
            p.mono = o.optBoolean("mono", p.mono)
            p.drive = f(o, "drive", p.drive)
            p.gain = f(o, "gain", p.gain)
            return p
        }

        /** Built-in presets by name; null for an unknown name. */
        fun preset(name: String): SynthParams? = when (name) {
            "supersaw_lead" -> SynthParams().apply {
                // Each branch changes only the listed fields of a fresh instance, and the rest
                // keep the class defaults; this lead, for instance, keeps filterType 0 and lfoWave
                // 0.
                osc1Wave = 1; osc2Wave = 1; osc2Semi = 12f; oscMix = 0.25f
                unison = 7; unisonDetune = 28f; unisonSpread = 0.9f
                cutoff = 6500f; resonance = 0.15f; filterEnvAmount = 1f; keyTrack = 0.3f
                ampEnv.set(0.004f, 0.3f, 0.85f, 0.35f); filterEnv.set(0.002f, 0.5f, 0.4f, 0.4f)
                lfoRate = 5.5f; lfoToPitch = 0f
                glide = 0.03f; polyphony = 8; gain = 0.45f
            }
            "warm_pad" -> SynthParams().apply {
                // osc2Wave 3 is "triangle" in WAVES, and lfoWave 1 below is also "triangle",
                // because it indexes LFOS.
                osc1Wave = 1; osc2Wave = 3; osc2Semi = -12f; osc2Fine = 6f; oscMix = 0.4f
                unison = 5; unisonDetune = 14f; unisonSpread = 1f
                cutoff = 1400f; resonance = 0.12f; filterEnvAmount = 0.8f; keyTrack = 0.2f
                ampEnv.set(0.9f, 1.5f, 0.85f, 2.2f); filterEnv.set(1.2f, 2f, 0.5f, 2f)
                lfoWave = 1; lfoRate = 0.35f; lfoToCutoff = 0.4f; polyphony = 12; gain = 0.4f
            }
            "sub_bass" -> SynthParams().apply {
                osc1Wave = 0; osc2Wave = 3; osc2Semi = 0f; oscMix = 0.15f
                cutoff = 900f; resonance = 0.05f
                ampEnv.set(0.003f, 0.2f, 1f, 0.12f); filterEnv.set(0.001f, 0.1f, 0f, 0.1f)
                // mono and polyphony are separate fields, and neither sets the other, so each mono
                // preset also sets polyphony to 1.
                mono = true; polyphony = 1; legato = true; glide = 0.04f; glideAlways = false
                drive = 0.08f; gain = 0.7f
            }
            "pluck" -> SynthParams().apply {
                osc1Wave = 1; osc2Wave = 2; osc2Fine = 7f; oscMix = 0.35f
                unison = 3; unisonDetune = 10f; unisonSpread = 0.6f
                cutoff = 500f; resonance = 0.25f; filterEnvAmount = 4f; keyTrack = 0.5f; velToCutoff = 0.6f
                ampEnv.set(0.001f, 0.35f, 0f, 0.25f); filterEnv.set(0.001f, 0.18f, 0f, 0.2f)
                polyphony = 10; gain = 0.55f
            }
            "reese_bass" -> SynthParams().apply {
                osc1Wave = 1; osc2Wave = 1; osc2Fine = 18f; oscMix = 0.5f
                unison = 2; unisonDetune = 22f; unisonSpread = 0.5f
                cutoff = 420f; resonance = 0.2f; filterEnvAmount = 0.6f; keyTrack = 0.2f
                ampEnv.set(0.006f, 0.4f, 0.9f, 0.18f); filterEnv.set(0.01f, 0.6f, 0.3f, 0.3f)
                lfoWave = 1; lfoRate = 0.25f; lfoToCutoff = 0.7f
                mono = true; polyphony = 1; glide = 0.05f; glideAlways = false
                drive = 0.35f; gain = 0.55f
            }
            "acid" -> SynthParams().apply {
                // Only osc1 is set here; osc2 keeps its defaults (saw, no semi or fine offset).
                osc1Wave = 1; oscMix = 0f
                cutoff = 320f; resonance = 0.88f; filterEnvAmount = 3.2f; keyTrack = 0.35f; velToCutoff = 1.2f
                ampEnv.set(0.002f, 0.3f, 0.75f, 0.02f); filterEnv.set(0.001f, 0.22f, 0f, 0.05f)
                mono = true; polyphony = 1; legato = true; glide = 0.06f; glideAlways = false
                drive = 0.4f; gain = 0.5f
            }
            else -> null
        }?.apply { this.preset = name }
    }
}
