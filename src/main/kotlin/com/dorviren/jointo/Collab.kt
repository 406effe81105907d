package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Ortak çalışma için paylaşılan durum: oturum, katılım iletişim kutusu, bildirim
 * ve yerel proje deposu.
 */
object Collab {
    /** Açık oturum. */
    var session by mutableStateOf<CollabSession?>(null)

    /** Bir projeyi açmak için dışarıdan verilen köprü. */
    @Volatile var openProject: ((Project) -> Unit)? = null

    /** Katıl iletişim kutusunun açık durumu ve önceden doldurulacak kod. */
    var joinOpen by mutableStateOf(false)
    var joinPrefill by mutableStateOf<String?>(null)

    /** Ortak çalışma olaylarından üretilen kısa bildirim metni. */
    var toast by mutableStateOf<String?>(null)

    /**
     * Built on first access and shared by every later caller; lazy is synchronized by default.
     */
    val store: ProjectStore by lazy { ProjectStore() }

    /** Önbellekteki ortak çalışma dizini; yoksa oluşturulur. */
    val assetsDir: java.io.File
        get() = java.io.File(com.dorviren.jointo.AppDirs.cache, "collab").apply { mkdirs() }

    /** Verilen işi Swing olay iş parçacığında çalıştırır. */
    val edt: (() -> Unit) -> Unit = { f ->
        if (javax.swing.SwingUtilities.isEventDispatchThread()) f()
        else javax.swing.SwingUtilities.invokeLater { f() }
    }

    /**
     * Joins the session with this code under the saved nickname (the device name when none is
     * saved), looking on the local network first and then through the server. The session makes
     * itself [session] once it runs; a failure shows its message in [toast]. Blocks on the network,
     * so call it off the UI thread.
     */
    fun join(code: String): Result<CollabSession> =
        CollabSession.join(code, CollabIdentity.me().nick, CollabMode.AUTO)
            .onFailure { toast = it.message ?: tr("Bir şeyler ters gitti. Tekrar dene.") }

    /** 6 haneli rastgele sayısal kod üretir. */
    fun randomCode(): String {
        // Each of the six digits is drawn separately from 0–9, so leading zeros stay, 1,000,000
        // codes are possible, and it must stay a String.
        return CharArray(6) { ('0' + java.security.SecureRandom().nextInt(10)) }.concatToString()
    }
}
