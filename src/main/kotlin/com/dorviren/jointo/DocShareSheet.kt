/*
 * Collects the recipients and a note for sharing a target, then sends them through
 * shareDocAndReport in a coroutine. The class students load once through produceState, only when
 * signed in, and a failed fetch leaves the list empty. The share button parses the typed
 * addresses, refuses an empty recipient set, then marks the sheet busy before launching. The busy,
 * done and error states are passed to shareDocAndReport as they are, so the sending call writes
 * its outcome straight into what the sheet shows.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * "Kişiyle paylaş…" of a project or document ([DocShares.compose]): the recipients (students of the
 * teacher's classes, e-mail addresses) and a note; [shareDocAndReport] sends the package.
 */
@Composable
fun DocShareSheet(t: ShareTarget, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val picked = remember { mutableStateListOf<Long>() }
    val emails = remember { mutableStateListOf<String>() }
    val typed = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val students by produceState<List<ApiStudent>>(emptyList()) {
        // Students of every class are flattened into one list, so a student in two classes gets
        // two rows; both rows test and toggle the same id in picked.
        if (Cloud.signedIn) value = io { fetchClassesWithDetails().flatMap { it.students } }.getOrDefault(emptyList())
    }
    JSheet(tr("Kişiyle paylaş"), t.title, onDismiss) {
        if (!Cloud.signedIn) {
            Text(tr("Paylaşmak için Jointo hesabınla giriş yap."), color = cs.error, fontSize = 13.sp)
            // Ends the sheet body here, so a signed-out user sees only this message and no share
            // controls.
            return@JSheet
        }
        Text(tr("Kendi kopyası olarak alır; senin dosyan değişmez. Jointo hesabı olan kişiye uygulamada bildirim ve e-posta gider, hesabı yoksa indirme bağlantılı e-posta alır. Bağlantı 30 gün geçerli."),
            color = cs.onSurfaceVariant, fontSize = 12.sp)
        students.forEach { st ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(st.id in picked, { on -> if (on) picked += st.id else picked -= st.id })
                Text(st.nickname, fontSize = 13.sp)
            }
        }
        MiniField(typed.value, { typed.value = it }, Modifier.fillMaxWidth(), label = tr("E-postayla paylaş: ornek@eposta.com"))
        // Input beyond 500 characters is cut off, including on paste.
        MiniField(note.value, { note.value = it.take(500) }, Modifier.fillMaxWidth(), label = tr("Not (isteğe bağlı)"), singleLine = false)
        if (done.value.isNotEmpty()) Text(done.value, fontSize = 13.sp)
        if (error.value.isNotEmpty()) Text(error.value, color = cs.error, fontSize = 13.sp)
        GradientButton(tr("Paylaş"), Modifier.fillMaxWidth(), enabled = !busy.value) {
            // Addresses are taken from the field, split on commas, spaces and semicolons.
            emails.clear(); emails += typed.value.split(',', ';', ' ', '\n').map { it.trim() }.filter { '@' in it }
            if (picked.isEmpty() && emails.isEmpty()) { error.value = tr("Paylaşmak için en az bir öğrenci ya da e-posta seç."); return@GradientButton }
            // Busy disables the button against a second send, and clearing both messages keeps an
            // earlier outcome from showing during the new attempt.
            busy.value = true; error.value = ""; done.value = ""
            scope.launch { shareDocAndReport(t, picked, emails, note, busy, done, error) }
        }
    }
}
