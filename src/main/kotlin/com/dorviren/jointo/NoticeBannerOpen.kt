package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bildirimdeki projeyi arka planda içe al; başarıda müzik sayfasına geç, hatada bildirim göster. */
suspend fun noticeBannerOpen(id: String, busy: MutableState<Boolean>) {
    // Busy and the old notice clear on both outcomes; failure posts a fresh notice with the error
    // message.
    val r = withContext(Dispatchers.IO) { loadNoticeProject(id) }
    busy.value = false
    MusicInbox.notice = null
    r.onSuccess { MusicNav.open(it) }
        .onFailure { MusicInbox.notice = MusicInbox.Notice(td("İçe alınamadı"), it.message.orEmpty(), null, null) }
}
