package com.dorviren.jointo

/** Pad çalma kipi: tek atış, basılı tuttukça çal, ya da döngü (ikinci basış durdurur). */
enum class PadMode(val key: String) {
    ONESHOT("oneshot"),
    GATE("gate"),
    LOOP("loop")
    ;
    /**
     * An unknown or null key falls back to ONESHOT, the default of a session pad.
     */
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: ONESHOT }
}
