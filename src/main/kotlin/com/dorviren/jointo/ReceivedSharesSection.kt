/*
 * Lists shares the user has received as cards, each with an open action and, for pending shares, a
 * decline action. A refresh starts once when the section enters composition, and nothing is drawn
 * while DocShares.received is empty, so the section appears once that list fills. Each card keeps
 * its own busy flag and error text. The act helper sets busy, clears the error, runs the suspend
 * action on the composition's scope, then stores any failure message and clears busy.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Documents and projects others shared with the user ([DocShares.received]), each with open
 * (a local copy, [DocShares.open]) and, while still pending, decline ([DocShares.decline]).
 * Refreshed once when the page opens; nothing is shown while the list is empty.
 */
@Composable
fun ReceivedSharesSection() {
    val cs = MaterialTheme.colorScheme
    LaunchedEffect(Unit) { DocShares.refresh() }
    if (DocShares.received.isEmpty()) return
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("Seninle paylaşılanlar"), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = HomeColors.ink)
        // Iterates a copy of the list, so the loop is not disturbed if received changes while it
        // runs.
        for (s in DocShares.received.toList()) {
            // Keyed by share id, so a card's busy and error state resets when a different share
            // lands at this position instead of carrying over.
            val busy = remember(s.id) { mutableStateOf(false) }
            val error = remember(s.id) { mutableStateOf("") }
            // Runs one server action at a time per share; a failure shows its message under the row.
            val act = { block: suspend () -> Result<*> ->
                if (!busy.value) {
                    busy.value = true
                    // Clearing first hides the previous error as soon as a new attempt starts.
                    error.value = ""
                    scope.launch {
                        // A failure whose message is null shows the generic retry text instead.
                        block().onFailure { error.value = it.message ?: tr("Bir şeyler ters gitti. Tekrar dene.") }
                        busy.value = false
                    }
                }
            }
            Column(
                Modifier.fillMaxWidth().clip(JointoShapes.md).background(cs.surface).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(DocShares.line(s), color = HomeColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${DocShares.kindLabel(s.docKind)} · ${shareSize(s.size)} · ${shortDate(s.createdAt)}",
                    color = cs.onSurfaceVariant, fontSize = 12.sp,
                )
                if (s.message.isNotBlank()) Text(s.message, color = HomeColors.ink2, fontSize = 13.sp)
                if (error.value.isNotEmpty()) Text(error.value, color = cs.error, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GradientButton(tr("Aç"), enabled = !busy.value, compact = true) { act { DocShares.open(s) } }
                    // Decline has no enabled flag, but act still ignores the tap while an open or
                    // decline for this share is running.
                    if (s.status == "pending") TonalButton(tr("Reddet")) { act { DocShares.decline(s) } }
                }
            }
        }
    }
}
