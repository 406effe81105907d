package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale
import org.jetbrains.skia.Image
import org.json.JSONObject

/**
 * The active company's brand kit (colours, logo, default font): the in-memory [BrandKitData],
 * Compose-observable, kept in the `brand.kit` preference of the active company
 * ([Companies.key]) and aligned with the account's `settings` record. The logo is a file on this
 * computer, so it never goes to the cloud (see [BrandKitData.toJson]).
 */
object BrandKit {
    const val MAX_COLORS = BrandKitData.MAX_COLORS

    /** Logos larger than this are refused by [importLogo]. */
    private const val MAX_LOGO_BYTES = 8L * 1024 * 1024

    private val prefs get() = Prefs.of("jointo")

    /** Preference (and cloud settings) key of the active company's kit. */
    private val storeKey get() = Companies.key("brand.kit")

    /** The current kit. Compose-observable; change it through [update]. */
    var kit: BrandKitData by mutableStateOf(stored()); private set

    /** The saved kit of the active company; missing or unreadable data gives an empty kit. */
    private fun stored(): BrandKitData = runCatching {
        BrandKitData.fromJson(JSONObject(prefs.getString(storeKey, null) ?: return@runCatching null))
    }.getOrNull() ?: BrandKitData()

    /** Re-reads the kit from the preferences, e.g. after the active company changed. */
    fun reload() {
        kit = stored()
    }

    /**
     * Replaces the kit. Colours are de-duplicated and capped at [MAX_COLORS]. The kit is always
     * written to the preferences; with [persist] it is also stamped as a new change and pushed to
     * the cloud, while persist = false keeps the given `at` and leaves the cloud alone (restoring
     * a kit that was saved before). [withUndo] is taken from the callers; nothing in the
     * program undoes a kit change yet.
     */
    fun update(k: BrandKitData, persist: Boolean = true, withUndo: Boolean = true) {
        val next = k.copy(
            colors = k.colors.distinct().take(MAX_COLORS),
            at = if (persist) System.currentTimeMillis() else k.at,
        )
        kit = next
        prefs.put(storeKey, next.toJson().toString())
        if (persist) push(next)
    }

    /** Adds [c] (opaque) at the end; a colour already in the kit or a full kit is left alone. */
    fun addColor(c: Int) {
        val argb = c or 0xFF000000.toInt()
        if (argb in kit.colors || kit.colors.size >= MAX_COLORS) return
        update(kit.copy(colors = kit.colors + argb))
    }

    /** Removes the colour at position [i]; an index outside the list does nothing. */
    fun removeColor(i: Int) {
        if (i !in kit.colors.indices) return
        update(kit.copy(colors = kit.colors.filterIndexed { j, _ -> j != i }))
    }

    /** Sets the logo path (null removes the logo). */
    fun setLogo(path: String?) {
        if (path != kit.logo) update(kit.copy(logo = path))
    }

    /**
     * Copies the image [f] into the app's brand folder and returns the copy's path, or null when
     * [f] is not a readable image of at most 8 MB. The kit itself is not changed.
     */
    fun importLogo(f: File): String? = runCatching {
        if (!f.isFile || f.length() > MAX_LOGO_BYTES) return null
        // It must really decode as an image, not merely have an image extension.
        Image.makeFromEncoded(f.readBytes()).close()
        val ext = f.extension.lowercase(Locale.ROOT).ifBlank { "png" }
        val dir = File(AppDirs.data, "brand").apply { mkdirs() }
        val dst = File(dir, "logo-${System.currentTimeMillis()}.$ext")
        f.copyTo(dst, overwrite = true)
        dst.absolutePath
    }.getOrNull()

    /** [base] with the kit's colours put first; base colours already in the kit are dropped. */
    fun withBrand(base: List<Int>): List<Int> = kit.colors + base.filter { it !in kit.colors }

    /** Pushes [k] without its logo to the account's settings in the background. */
    private fun push(k: BrandKitData) {
        if (!Cloud.signedIn) return
        val key = storeKey
        Thread({ runCatching {
            Cloud.putSettings(JSONObject().put(key, k.toJson(withLogo = false)))
        } }, "jointo-brand-kit").apply { isDaemon = true }.start()
    }

    /**
     * Aligns with the cloud: whichever side has the newer `at` wins. A newer remote kit keeps
     * the local logo, since the logo is never synced.
     */
    fun syncWithCloud() {
        if (!Cloud.signedIn) return
        val key = storeKey
        val remote = Cloud.getSettings()?.optJSONObject("settings")?.optJSONObject(key)
        val local = stored()
        if (remote != null && remote.optLong("at") > local.at) {
            val k = BrandKitData.fromJson(remote).copy(logo = local.logo)
            prefs.put(key, k.toJson().toString())
            // The kit state is Compose-observable, so it is replaced on the UI thread.
            javax.swing.SwingUtilities.invokeLater { if (storeKey == key) kit = k }
        } else if (local.at > (remote?.optLong("at") ?: 0L)) {
            Cloud.putSettings(JSONObject().put(key, local.toJson(withLogo = false)))
        }
    }
}
