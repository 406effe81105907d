package com.dorviren.jointo

/** Balon/kutu şekilleri. [key] kayıt anahtarıdır. */
enum class Bubble(private val tl: String, val key: String) {
    NONE("Balonsuz", "none"), SPEECH("Konuşma", "speech"), THOUGHT("Düşünce", "thought"),
    SHOUT("Bağırma", "shout"), BOX("Anlatım kutusu", "caption"), WHISPER("Fısıltı", "whisper");
    val label get() = tr(tl)
    /** WHISPER'ı SPEECH'e indirger, diğer şekiller aynı kalır. */
    val legacy get() = if (this == WHISPER) SPEECH else this
    /**
     * NONE and BOX are the only shapes without a tail.
     */
    val tailed get() = this == SPEECH || this == THOUGHT || this == SHOUT || this == WHISPER
    /**
     * THOUGHT, SHOUT and NONE are the shapes left out here.
     */
    val cornered get() = this == SPEECH || this == WHISPER || this == BOX
}
