package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Açık sekmeler — son açılan en sağda, en fazla [MAX] sekme.
 */
object Tabs {
    const val MAX = 12

    /** Açık sekmeler, açılış sırasıyla; son = en sağ = en yeni. */
    val open = mutableStateListOf<AppTab>()

    /** Etkin sekme; yoksa null. */
    var active: AppTab? by mutableStateOf(null)

    /**
     * Sekme etkinleştirme köprüsü; etkinleştirmeyi bu köprünün bağlandığı yer yapar.
     */
    var select: (AppTab?) -> Unit = {}

    /** Sekmeyi açık kümesine işle ve etkinleştir; sınır aşılırsa en eski sekme düşer. */
    fun note(kind: TabKind, id: String, title: String) {
        // Reopening an existing kind and id pair reuses that tab. Its position is kept, and only
        // the title and the active tab change.
        val tab = open.find { it.kind == kind && it.id == id }
            ?: AppTab(kind, id, title).also {
                open.add(it)
                // Overflow drops tabs from the left (oldest first). The new tab was just appended
                // on the right, so it always survives.
                while (open.size > MAX)
                    open.removeAt(0)
            }
        tab.title = title.ifBlank { tr("Adsız") }
        active = tab
    }

    /** Bir sekmeyi kapat; etkinse komşusu (önce sağdaki) etkinleşir. */
    fun close(t: AppTab) {
        val i = open.indexOf(t)
        if (i < 0) return
        open.removeAt(i)
        if (active == t)
            // After the removal, index i holds the former right neighbour, with the left one as
            // fallback. The result is null when no tabs remain. This goes through select rather
            // than setting active.
            select(open.getOrNull(i) ?: open.getOrNull(i - 1))
    }

    /** Bir bağlam silindi/kapatıldı: sekmesini düşür, etkinse etkin sekmeyi boşalt. */
    fun forget(id: String) {
        // Matches by id alone, whatever the kind, and removes only the first match.
        open.find { it.id == id }?.let {
            open.remove(it)
            if (active == it) active = null
        }
    }
}
