/*
 * Enumerates the bundled tracks, each with a text pair run through tr, a res key and a pro flag
 * defaulting to false. of maps a stored res string back to its entry and returns null for null or
 * unknown keys.
 */
package com.dorviren.jointo

// Hazır müzik parçaları: `res` kaynak anahtarı; etiket ve açıklama yerelleştirilir.
enum class MusicTrack(private val tl: String, private val td: String, val res: String, val pro: Boolean = false) {
    HAPPY("Neşeli", "Ukulele, el çırpma, zıpır ritim", "res:music_happy"),
    CALM("Sakin", "Lo-fi piyano, anlatım videoları için", "res:music_calm"),
    ADVENTURE("Macera", "Pizzicato yaylılar ve flüt", "res:music_adventure", pro = true),
    SPACE("Uzay rüyası", "Yumuşak synth ve çanlar", "res:music_space", pro = true),
    DANCE("Parti", "Funky bas, enerjik dans", "res:music_dance", pro = true);

    val label get() = tr(tl)
    val desc get() = tr(td)

    companion object {
        fun of(src: String?) = entries.firstOrNull { it.res == src }
    }
}
