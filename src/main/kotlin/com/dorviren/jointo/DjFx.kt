package com.dorviren.jointo

/** DJ efektleri ve görünen adları. */
enum class DjFx(val label: String) {
    /**
     * Each label is the display name shown for that effect.
     */
    ECHO("Eko"),
    REVERB("Yankı"),
    FLANGER("Flanger"),
    ROLL("Beat-roll"),
}
