package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bekleyen çalışma davetleri — sunucudan okunur, davetliye POPUP ile duyurulur.
 *
 * Davet otomatik kabul edilmez; cevap [answer] ile verilir.
 *
 * İki kaynak birleşir:
 *  • kendi davetleri → myInvitations
 *  • öğrenci yolu (enrollment varsa) → studentInvitations
 * [viaStudent] cevabın hangi yoldan gideceğini belirler.
 */
object Invitations {
    /** Bekleyen davetler. Ekran bunu olduğu gibi okur. */
    val pending = mutableStateListOf<ApiInvitation>()

    /** Şu an ekranda duran popup (yoksa null). [apply] ile beslenir. */
    var popup by mutableStateOf<ApiInvitation?>(null)

    /** Öğrenci yolundan gelmiş id'ler — cevap ucunu seçmek için. */
    private val viaStudent = mutableSetOf<Long>()

    /** Bir kez duyurulmuş id'ler (oturum boyunca); bunlar için popup bir
     *  daha çıkmaz. */
    private val announced = mutableSetOf<Long>()

    /** İstemci kotaları. */
    const val MAX_STUDENTS = 40
    const val MAX_EMAILS = 10

    /** Sunucudan davetleri çeker: (toplam liste, öğrenci kaynaklı id'ler).
     *  Bir kaynak 401 dışında bir hatayla dönerse sonuç null olur. */
    fun fetch(api: CollabApi = CollabApi.default): Pair<List<ApiInvitation>, Set<Long>>? {
        val all = mutableListOf<ApiInvitation>()
        val stu = mutableSetOf<Long>()
        val mine = runCatching { api.myInvitations() }
        mine.onSuccess { all.addAll(it) }
            .onFailure { if (it !is CollabApiError || it.status != 401) return null }
        if (api.enrollment != null) {
            val st = runCatching { api.studentInvitations() }
            st.onSuccess { l -> l.forEach { stu.add(it.id) }; all.addAll(l) }
                .onFailure { if (it !is CollabApiError || it.status != 401) return null }
        }
        // Aynı davet iki kaynakta da çıkabilir; ekranda tek satır yeterli.
        return all.distinctBy { it.id } to stu
    }

    /** Çekilmiş sonucu duruma uygular: öğrenci-kaynağı işareti ve liste
     *  yenilenir. Popup artık listede yoksa kapatılır; popup yoksa henüz
     *  duyurulmamış ilk davet gösterilir. */
    fun apply(list: List<ApiInvitation>, student: Set<Long>) {
        viaStudent.clear(); viaStudent.addAll(student)
        pending.clear(); pending.addAll(list)
        popup?.let { p -> if (list.none { it.id == p.id }) popup = null }
        if (popup == null) popup = list.firstOrNull { it.id !in announced }
        announced.addAll(list.map { it.id })
    }

    /** Bir tazeleme turu (fetch sonrası apply). false: çekme başarısız. */
    suspend fun refresh(): Boolean {
        val p = withContext(Dispatchers.IO) { runCatching { fetch() }.getOrNull() } ?: return false
        apply(p.first, p.second)
        return true
    }

    /** Oturum açıksa ya da öğrenci kaydı varsa davetlere ulaşılabilir. */
    val reachable: Boolean
        get() = Cloud.signedIn || CollabApi.default.enrollment != null

    /** Cevap + lokal temizlik: başarıda ya da 410'da davet listeden ve
     *  ekrandan silinir. Kabul başarılıysa katılma ekranı oda koduyla açılır. */
    suspend fun answer(inv: ApiInvitation, accept: Boolean): Result<ApiInvitation> {
        val r = withContext(Dispatchers.IO) {
            runCatching { CollabApi.default.answerInvitation(inv.id, accept, inv.id in viaStudent) }
        }
        val err = r.exceptionOrNull()
        if (r.isSuccess || (err as? CollabApiError)?.status == 410) {
            pending.removeAll { it.id == inv.id }
            if (popup?.id == inv.id) popup = null
        }
        if (r.isSuccess && accept) {
            Collab.joinPrefill = inv.roomCode
            Collab.joinOpen = true
        }
        return r
    }

    /** Davet metni tek yerden (popup gövdesi + liste satırı). */
    fun line(inv: ApiInvitation): String = trf(
        "%s seni \u201c%s\u201d çalışmasına davet etti.",
        inv.hostName.ifBlank { tr("Bir kullanıcı") },
        inv.roomTitle.ifBlank { tr("Ortak çalışma") })
}
