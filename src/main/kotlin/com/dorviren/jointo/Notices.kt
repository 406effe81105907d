/*
 * Builds the home-screen notice list on each call and tracks which notice ids the user has read.
 * The list draws on release notes, an optional lesson, how old the last backup is, and pending
 * invitations. Ids embed the version, the day or the week, so a new day or week gives a new,
 * unread id. Read ids live in a Compose state loaded lazily from preferences and written back by
 * markRead.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.Instant
import java.time.ZoneId

/** Ana ekran duyuruları: sürüm notu, günün dersi, yedek hatırlatması, davetler.
 *  Duyuru seti her açılışta yeniden üretilir (hatırlatmalar yaşlandıkça güncellenir);
 *  yalnızca "okundu" işaretleri kalıcıdır. */
object Notices {

    enum class Kind { RELEASE, LESSON, BACKUP, INVITE }

    class Notice(val id: String, val kind: Kind, val title: String, val body: String)

    private const val READ = "home.notices.read"
    private const val BACKUP_AT = "backup.last"

    /** Her sürüm için son değişiklik özeti (sürüm → Türkçe anahtar-kaynakta metin). */
    private val releaseNotes: LinkedHashMap<String, String> = linkedMapOf(
        "1.2.3" to "Hareket yolu: kuklayı tuvalde çizdiğin yol boyunca yürüt, koştur, zıplat ya da süzdür.",
    )

    private val readState: MutableState<Set<String>> by lazy {
        mutableStateOf(Prefs.of("jointo").getStringSet(READ))
    }

    val read: Set<String>
        get() = readState.value

    /** Son yedekleme anı (epoch ms); 0 = hiç alınmadı. */
    var lastBackup: Long
        get() = Prefs.of("jointo").getLong(BACKUP_AT, 0L)
        set(v) {
            Prefs.of("jointo").put(BACKUP_AT, v)
        }

    fun build(
        projectCount: Int,
        lesson: Lesson?,
        now: Long = System.currentTimeMillis(),
        version: String? = System.getProperty("jointo.version"),
        backupAt: Long = lastBackup,
    ): List<Notice> {
        val out = ArrayList<Notice>()
        // An unknown or null version falls back to the first key, so a release notice appears
        // whenever the map has entries.
        val ver = version?.takeIf { it in releaseNotes } ?: releaseNotes.keys.first()
        releaseNotes[ver]?.let {
            out += Notice("release-$ver", Kind.RELEASE, trf("Jointo %s yenilikleri", ver), tr(it))
        }
        lesson?.let {
            // The lesson id changes with each local calendar day, so the lesson shows as unread
            // again every day.
            val day = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
                .toLocalDate().toEpochDay()
            out += Notice("lesson-$day", Kind.LESSON, tr("Bugünün dersi"), it.title)
        }
        // Whole days, truncated: 15.9 days gives 15.
        val age = ((now - backupAt) / (24 * 60 * 60 * 1000L)).toInt()
        if (projectCount > 0 && (backupAt <= 0 || age >= 14)) {
            // The id changes every seven days, so a stale-backup reminder that was read comes back
            // unread the next week.
            val week = now / (7 * 24 * 60 * 60 * 1000L)  // bekleyip hatırlatma yineleyebilir
            val body = if (backupAt > 0)
                trf("Son yedeğin %d gün önce alındı. Yeni bir yedek almak ister misin?", age)
            else tr("Projelerini henüz yedeklemedin. Tümünü yedekle ile hepsini tek dosyada sakla.")
            out += Notice("backup-$week", Kind.BACKUP, tr("Yedek hatırlatması"), body)
        }
        // İşbirliği davetleri en üstte: kararı hemen verdirmek için.
        for (inv in Invitations.pending) {
            // Each insert goes to index 0, so the last pending invitation ends up first.
            out.add(0, Notice("invite-${inv.id}", Kind.INVITE, tr("Ortak çalışma daveti"), Invitations.line(inv)))
        }
        return out
    }

    fun unread(list: List<Notice>): Int = list.count { it.id !in readState.value }

    fun markRead(ids: Collection<String>) {
        val next = readState.value + ids
        // Nothing is stored when every id was already read.
        if (next == readState.value) return
        // Caps the set at 200 ids. Newly added ids come last, so the earliest entries are dropped
        // first.
        readState.value = next.toList().takeLast(200).toSet()
        Prefs.of("jointo").putStringSet(READ, readState.value)
    }
}
