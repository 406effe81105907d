/*
 * Renders the page of shared items: a header with a refresh button, the invitations and
 * received-shares sections, and, when signed in, the sent shares, a usage line and one card per
 * share. A single counter, rev, drives reloads. Bumping it from the header button or from a card's
 * onChanged restarts produceState, which clears the result so the spinner shows, then loads the
 * share list and limits on the IO dispatcher. When signed out nothing is loaded, and a sign-in
 * prompt wired to acts.account takes the list's place.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Link
import com.dorviren.jointo.icons.filled.Sync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val SharePad = PaddingValues(start = 28.dp, end = 40.dp, top = 24.dp, bottom = 32.dp)

@Composable
fun SharedPage(acts: HomeActions) {
    val cs = MaterialTheme.colorScheme
    // Only changes in rev's value matter, not the number itself; it is also passed to
    // SentSharesSection.
    var rev by remember { mutableIntStateOf(0) }
    // Because signed is a produceState key, signing in or out restarts the load.
    val signed = Cloud.signedIn
    // Reloads whenever the refresh counter or the sign-in state changes.
    val data = produceState<Result<Pair<List<ApiShare>, ShareLimits>>?>(null, rev, signed) {
        // Resetting to null first makes every reload show the spinner instead of the previous
        // list. When signed out the value stays null, but that branch never reads it.
        value = null
        if (signed) value = withContext(Dispatchers.IO) { loadSharedPageData() }
    }
    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(SharePad),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        PageHead(tr("Paylaşılanlar"), tr("Paylaşım bağlantıların, izlenmeleri, gelen yorumlar ve onaylar."),
            actions = {
                Btn(tr("Yenile"), { rev++ }, variant = BtnVariant.Ghost, small = true, iconLead = Icons.Default.Sync)
            })
        InvitationsSection()
        ReceivedSharesSection()
        if (signed) SentSharesSection(rev = rev)
        // The editing‑collaboration (co‑author) flow lives in the editor's top bar, not here.
        Text(
            tr("Bir projeyi birlikte düzenlemek için projeyi aç ve üst çubukta Birlikte çalış'a bas. Paylaşım bağlantısı için Dışa aktar › MP4 › Bağlantı oluştur."),
            color = cs.onSurfaceVariant, fontSize = 13.sp
        )
        when {
            !signed -> EmptyState(tr("Paylaşımlarını görmek için giriş yap"),
                tr("Paylaşım bağlantıları Jointo hesabında saklanır; videonu bağlantıyla gönderebilir, yorum ve onay toplayabilirsin."),
                icon = Icons.Default.Link,
                primary = tr("Giriş yap") to acts.account)
            else -> {
                val d = data.value
                // A null result means a load is still in progress.
                if (d == null) Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = JointoPurple, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp)); Text(tr("Yükleniyor…"))
                } else d.fold(
                    onSuccess = { (shares, limits) ->
                        Text(
                            trf("%d / %d paylaşım · bulut alanı %s / %s",
                                shares.size, limits.maxShares, shareSize(limits.storageUsed), shareSize(limits.storageQuota)),
                            color = cs.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Bold
                        )
                        if (shares.isEmpty()) EmptyState(tr("Henüz paylaşım yok"),
                            tr("Bir projeyi MP4 olarak dışa aktar ve Bağlantı oluştur'a bas."),
                            icon = Icons.Default.Link)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            // key(s.id) keeps each card's remembered state tied to its share, so
                            // removals or reordering don't move state between cards. onChanged
                            // bumps rev to reload the whole list.
                            for (s in shares) key(s.id) { ShareCard(s, onChanged = { rev++ }, toast = acts.toast) }
                        }
                    },
                    onFailure = { Text(it.message ?: tr("Bir şeyler ters gitti. Tekrar dene."), color = cs.error) }
                )
            }
        }
    }
}
