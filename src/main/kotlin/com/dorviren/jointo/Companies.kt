package com.dorviren.jointo

import org.json.JSONObject

// --- Şirket başına ayar --------------------------------------------------------
//
// Proje modelleri JSON saklarken şirket adını extra alanına yazıyoruz.

var Project.company: String?
    get() = extra?.optString("company")?.takeIf { it.isNotBlank() }
    set(v) {
        // A new extra object is assigned back to the project so the put is kept.
        val e = extra ?: JSONObject().also { extra = it }
        if (v == null) e.remove("company") else e.put("company", v)
    }

/**
 * A blank stored name reads as null.
 */
var MusicProject.company: String?
    get() = extra.optString("company").takeIf { it.isNotBlank() }
    set(v) {
        if (v == null) extra.remove("company") else extra.put("company", v)
    }
