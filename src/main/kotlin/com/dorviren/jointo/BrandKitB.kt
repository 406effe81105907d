package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * The second part of the active company's brand kit: heading and body fonts and the named
 * palettes ([BrandKitBData]). Compose-observable, kept in the `brand.kitB` preference of the
 * active company ([Companies.key]) and aligned with the account's `settings` record like
 * [BrandKit]. Everything in it syncs, as it holds no local files.
 */
object BrandKitB {
    /** Colours a palette keeps, as [BrandKitBData.fromJson] reads them back. */
    private const val MAX_PALETTE_COLORS = 10

    private val prefs get() = Prefs.of("jointo")

    /** Preference (and cloud settings) key of the active company's second kit. */
    private val storeKey get() = Companies.key("brand.kitB")

    /** The current kit. Compose-observable; change it through [update] or the palette calls. */
    var kit: BrandKitBData by mutableStateOf(stored()); private set

    /** The saved kit of the active company; missing or unreadable data gives an empty kit. */
    private fun stored(): BrandKitBData = runCatching {
        BrandKitBData.fromJson(JSONObject(prefs.getString(storeKey, null) ?: return@runCatching null))
    }.getOrNull() ?: BrandKitBData()

    /** Re-reads the kit from the preferences, e.g. after the active company changed. */
    fun reload() {
        kit = stored()
    }

    /**
     * Replaces the kit, stamps it, saves it and pushes it to the cloud. [withUndo] is taken
     * from the callers; nothing in the program undoes a kit change yet.
     */
    fun update(k: BrandKitBData, withUndo: Boolean = true) {
        val next = k.copy(at = System.currentTimeMillis())
        kit = next
        prefs.put(storeKey, next.toJson().toString())
        push(next)
    }

    /**
     * Adds a palette, or replaces the one with the same [name] in place. Colours are made opaque
     * and cut to 10, as they are stored; an empty list adds nothing. A new palette goes last, and
     * when that makes more than [BrandKitBData.MAX_PALETTES] the oldest one is dropped.
     */
    fun addPalette(name: String, colors: List<Int>) {
        val cs = colors.take(MAX_PALETTE_COLORS).map { it or 0xFF000000.toInt() }
        if (cs.isEmpty()) return
        val p = NamedPalette(name, cs)
        val pals = kit.palettes
        val i = pals.indexOfFirst { it.name == name }
        val next = if (i >= 0) pals.toMutableList().also { it[i] = p }
            else (pals + p).takeLast(BrandKitBData.MAX_PALETTES)
        update(kit.copy(palettes = next))
    }

    /** Removes every palette called [name]; an unknown name does nothing. */
    fun removePalette(name: String) {
        if (kit.palettes.none { it.name == name }) return
        update(kit.copy(palettes = kit.palettes.filter { it.name != name }))
    }

    /** Pushes [k] to the account's settings in the background. */
    private fun push(k: BrandKitBData) {
        if (!Cloud.signedIn) return
        val key = storeKey
        Thread({ runCatching {
            Cloud.putSettings(JSONObject().put(key, k.toJson()))
        } }, "jointo-brand-kit-b").apply { isDaemon = true }.start()
    }

    /** Aligns with the cloud: whichever side has the newer `at` wins. */
    fun syncWithCloud() {
        if (!Cloud.signedIn) return
        val key = storeKey
        val remote = Cloud.getSettings()?.optJSONObject("settings")?.optJSONObject(key)
        val local = stored()
        if (remote != null && remote.optLong("at") > local.at) {
            val k = BrandKitBData.fromJson(remote)
            prefs.put(key, k.toJson().toString())
            // The kit state is Compose-observable, so it is replaced on the UI thread.
            javax.swing.SwingUtilities.invokeLater { if (storeKey == key) kit = k }
        } else if (local.at > (remote?.optLong("at") ?: 0L)) {
            Cloud.putSettings(JSONObject().put(key, local.toJson()))
        }
    }
}
