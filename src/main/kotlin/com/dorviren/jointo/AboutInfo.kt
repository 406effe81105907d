/*
 * Holds the about dialog's state and text: a Compose-observed visibility flag, version and summary
 * strings rebuilt from system properties on every read, site and privacy links, and a fixed list
 * pairing third-party software with its license names.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Hakkında penceresi: görünürlük, sürüm, bağlantılar ve lisanslar. */
object AboutInfo {
    /**
     * Backed by Compose state, so composables that read it recompose when it changes; the dialog
     * starts hidden.
     */
    var visible by mutableStateOf(false)
    /** Uygulama sürümü (sistem özelliklerinden, yoksa "dev"). */
    val version: String
        get() = System.getProperty("jointo.version")
            ?: System.getProperty("jpackage.app-version") ?: "dev"

    /** Teknik özet: sürüm, cihaz ve Java sürümü. */
    val summary: String get() =
        "Jointo $version · ${Shell.device()} · Java " +
            System.getProperty("java.version")

    /** Ana site ve dil bağlamlı gizlilik sayfası. */
    private const val SITE = "https://jointo.example"
    /**
     * Exposes the private constant through a getter.
     */
    val site get() = SITE
    /**
     * Computed on each read, so it follows the current language; for example, a code of "en" gives
     * SITE followed by /en/privacy.
     */
    val privacy get() = "$SITE/${I18n.lang.code}/privacy"

    /** Kullanılan üçüncü taraf yazılımlar ve lisansları. */
    val licenses = listOf(
        "Kotlin, Kotlin Coroutines, Compose Multiplatform (JetBrains)" to
            "Apache License 2.0",
        "Material Design Icons (Google)" to "Apache License 2.0",
        "org.json (JSON-java)" to "The JSON License",
        "JCodec 0.2.5" to "BSD 2-Clause",
        "MP3SPI / JLayer (JavaZoom)" to "LGPL 2.1",
        "ZXing 3.5.4 (Google)" to "Apache License 2.0",
        "ONNX Runtime 1.30.0 (Microsoft)" to "MIT",
        "MoveNet SinglePose Lightning (Google)" to "Apache License 2.0",
        "EMA Lightning 1.1.2 (Canberk; Türkçe seslendirme modeli, ONNX)" to
            "Apache License 2.0",
        "OpenVoice V2 ton dönüştürücü (MyShell.ai; erkek ses, ONNX)" to
            "MIT",
        "whisper.cpp 1.9.4 + Whisper modelleri (ggml, OpenAI)" to "MIT",
        "JavaCPP + videoInput (Bytedeco, Theodore Watson)" to "Apache License 2.0",
        "Plus Jakarta Sans, Caveat" to "SIL Open Font License 1.1",
        "Google Fonts (indirilen aileler)" to
            "SIL Open Font License 1.1 / Apache License 2.0 / Ubuntu Font Licence 1.0",
        "Lucide · Tabler · Phosphor · Bootstrap Icons · Heroicons" to
            "ISC / MIT",
        "Material Symbols · Remix Icon" to "Apache License 2.0",
        "Font Awesome Free (Fonticons, Inc.)" to "CC BY 4.0 (icons)",
    )
}
