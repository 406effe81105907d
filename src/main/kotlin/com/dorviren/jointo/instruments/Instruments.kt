package com.dorviren.jointo.instruments

import org.json.JSONObject

object Instruments {
    /** JSON fabrikası. Bilinmeyen/eksik `type` için null döner.
     *
     * [sf2]: SoundFont dosyası adından [Sf2Bank] getiren açıcı; null ya da boş `bankFile`
     * ise banka atanmaz. */
    fun fromJson(o: JSONObject, sf2: ((String) -> Sf2Bank?)? = null): Instrument? {
        // optString returns "" for a missing "type", which falls into the null branch.
        return when (o.optString("type")) {
            "drums" -> DrumMachine().also { it.loadJson(o) }
            "synth" -> Synth().also { it.loadJson(o) }
            "sampler" -> Sampler().also { it.loadJson(o) }
            "sf2" -> {
                val bankFile = o.optString("bankFile")
                // Without a resolver or a file name, an Sf2Player is still built, with a null
                // bank.
                val bank = if (bankFile.isNotEmpty()) sf2?.invoke(bankFile) else null
                Sf2Player(bank).also { it.loadJson(o) }
            }
            else -> null
        }
    }
}
