/*
 * Keeps the desk layout state in Compose-observable properties, stores it in local prefs under
 * fixed keys, and mirrors it to the signed-in account's settings. load reads prefs once. Each
 * mutating method writes prefs through persist, which stamps a modified time and schedules a
 * debounced push. syncWithCloud compares that stamp with the remote bundle's: a newer remote
 * overwrites prefs and reloads state, otherwise an unsynced local change is written back. update
 * does not persist, so callers must call persist themselves.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * DeskLayouts — masaüstü Masa düzeninin KALICILIĞI: mevcut düzeni anlık kaydet,
 * önceden kayıtlı düzenler (isimli, en fazla 20) arasından seç, hesap-senkronuyla
 * eşitle.
 *
 * Bulut eşitlemesi `settings` kaydının `desk.layouts` alanı üzerinden yapılır.
 */
object DeskLayouts {
    const val SETTINGS_KEY = "desk.layouts"

    private const val K_ACTIVE = "studio.layout.v1"
    private const val K_SAVED = "studio.layouts"
    private const val K_NAMED = "studio.layout.named"
    private const val K_MODIFIED = "studio.layouts.modified"

    /** Şu anki düzen (Compose-gözlemli). */
    var active: DeskLayout by mutableStateOf(DeskLayout.default)
    var saved: List<NamedLayout> by mutableStateOf(emptyList()); private set
    /** Aktif düzenin kayıt adı (null = yerleşik durum / özel). */
    var named: String? by mutableStateOf(null); private set
    var askName: Boolean by mutableStateOf(false)

    private var loaded = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pending: Job? = null

    private val prefs get() = Prefs.of("jointo")

    /** Başlangıç: yerel kayıttan bir kez yükle. */
    fun load() {
        if (loaded) return
        loaded = true
        reloadFromPrefs()
    }

    private fun reloadFromPrefs() {
        val p = prefs
        // If the JSON layout is missing or unparsable, the older per-key values are tried, then
        // the default; whichever wins is written back so later loads take the JSON path.
        active = DeskLayout.parse(p.getString(K_ACTIVE, null))
            ?: (DeskLayout.fromLegacy { key ->
                if (p.getString(key, null) == null) null
                else when (key) {
                    "studio.tl", "studio.lib", "studio.insp" -> p.getBoolean(key, true)
                    "studio.ws" -> p.getString(key, null)
                    else -> p.getInt(key, 0)
                }
            } ?: DeskLayout.default).also { p.put(K_ACTIVE, it.toJson().toString()) }
        // A corrupt saved list becomes an empty list instead of failing the load.
        saved = runCatching {
            DeskBundle.savedFromJson(JSONArray(p.getString(K_SAVED, "[]") ?: "[]"))
        }.getOrDefault(emptyList())
        val n = p.getString(K_NAMED, null)
        // A stored name with no matching saved layout is dropped, leaving named null.
        named = n?.takeIf { nm -> saved.any { it.name == nm } }
    }

    /** Yereli kalıcılaştır + bulut eşitlemesini (debounce) tetikle. */
    fun persist() {
        // This stamp is what syncWithCloud compares against the remote bundle and
        // Cloud.deskSynced.
        val now = System.currentTimeMillis()
        prefs.put(K_ACTIVE, active.toJson().toString())
            .put(K_SAVED, DeskBundle.savedToJson(saved).toString())
            .put(K_NAMED, named)
            .put(K_MODIFIED, now)
        scheduleSync()
    }

    /** Aktif düzeni değiştir (kalıcılaştırmaz). */
    fun update(f: (DeskLayout) -> DeskLayout) {
        active = f(active)
    }

    /** Yerleşik bir çalışma alanı durumuna dön. */
    fun applyPreset(w: Workspace) {
        active = DeskLayout.preset(w, active)
        named = null
        persist()
    }

    /** Mevcut düzeni kayıtlı bırak (en fazla 20). */
    fun saveAs(name: String): Boolean {
        // Names are trimmed and cut to 40 characters, so "  Edit  " is stored as "Edit"; a blank
        // name returns false.
        val n = name.trim().take(40)
        if (n.isEmpty()) return false
        // Saving under an existing name replaces that entry and moves it to the end. The limit
        // counts only the other entries, so overwriting one of 20 succeeds while adding a 21st
        // returns false.
        val others = saved.filter { it.name != n }
        if (others.size >= 20) return false
        saved = others + NamedLayout(n, active)
        named = n
        persist()
        return true
    }

    /** Kayıtlı bir düzeni uygula. */
    fun select(name: String) {
        val nl = saved.firstOrNull { it.name == name } ?: return
        active = nl.layout
        named = name
        persist()
    }

    fun delete(name: String) {
        saved = saved.filter { it.name != name }
        if (named == name) named = null
        persist()
    }

    /** Sıfırla: kayıtlı aktif düzene dön (yoksa bu çalışma alanının öntanımlı durumu). */
    fun reset() {
        val nl = named?.let { n -> saved.firstOrNull { it.name == n } }
        // Without a matching saved layout, the current workspace's preset is rebuilt on top of the
        // default layout.
        active = nl?.layout ?: DeskLayout.preset(active.workspace, DeskLayout.default)
        persist()
    }

    private fun scheduleSync() {
        if (!Cloud.signedIn) return
        // Each call cancels the previous job, so a burst of edits yields one push 2.5 seconds
        // after the last; any failure in that push is swallowed.
        pending?.cancel()
        pending = scope.launch {
            delay(2500)
            runCatching { syncWithCloud(pushOnly = true) }
        }
    }

    /**
     * İki yönlü eşitleme:
     *  1) buluttaki daha yeni kaydı çek → yerel daha eskiyse UYGULA
     *  2) değişiklik varsa geri yaz.
     */
    fun syncWithCloud(pushOnly: Boolean = false) {
        if (!Cloud.signedIn) return
        val p = prefs
        val localModified = p.getLong(K_MODIFIED, 0)
        val syncedModified = Cloud.deskSynced
        if (!pushOnly) {
            val root = Cloud.getSettings() ?: return
            val remote = DeskBundle.fromJson(
                root.optJSONObject("settings")?.optJSONObject(SETTINGS_KEY)
            )
            // Remote wins only when strictly newer. Prefs are overwritten first, then state is
            // reloaded on the Swing thread, and only if load has already run, because this can be
            // called from the IO scope.
            if (remote != null && remote.modified > localModified) {
                p.put(K_ACTIVE, remote.active.toJson().toString())
                    .put(K_SAVED, DeskBundle.savedToJson(remote.saved).toString())
                    .put(K_NAMED, remote.named)
                    .put(K_MODIFIED, remote.modified)
                Cloud.markDeskSynced(remote.modified)
                SwingUtilities.invokeLater { if (loaded) reloadFromPrefs() }
                return
            }
            // Equal stamps mean both sides already hold the same bundle, so only the synced mark
            // is recorded.
            if (remote != null && remote.modified == localModified) {
                Cloud.markDeskSynced(localModified); return
            }
        }
        // A push happens only for a local change not yet synced; local 1000 with synced 1000
        // returns here.
        if (localModified <= 0 || localModified <= syncedModified) return
        val layout = DeskLayout.parse(p.getString(K_ACTIVE, null)) ?: return
        val bundle = DeskBundle(
            active = layout,
            named = p.getString(K_NAMED, null),
            saved = runCatching {
                DeskBundle.savedFromJson(JSONArray(p.getString(K_SAVED, "[]") ?: "[]"))
            }.getOrDefault(emptyList()),
            modified = localModified
        )
        // The payload carries only the desk.layouts entry, and the synced mark moves only when
        // putSettings returns non-null.
        val merged = JSONObject().put(SETTINGS_KEY, bundle.toJson())
        if (Cloud.putSettings(merged) != null) Cloud.markDeskSynced(localModified)
    }
}
