package com.dorviren.jointo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * "Join a session": the code from the host (6 digits, a live session) or from a teacher
 * (6 characters with letters, a class) and a nickname. A live code joins the session on the same
 * network first, then through the server ([collabJoinSheetJoin]); the sheet closes once joined.
 * A class code enrols as a student ([collabJoinSheetEnroll]) and then names the class.
 * [Collab.joinPrefill] fills the code in (an accepted invitation) and is used once.
 */
@Composable
fun CollabJoinSheet(onClose: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val code = remember { mutableStateOf(Collab.joinPrefill.orEmpty().also { Collab.joinPrefill = null }) }
    val nick = remember { mutableStateOf(CollabIdentity.nick) }
    val mode = remember { mutableStateOf(CollabMode.AUTO) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val joinedClass = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Live session codes are digits only; a code with a letter is a class code.
    val raw = code.value.filter { it.isLetterOrDigit() }
    val isClass = raw.any { it.isLetter() }
    val ready = raw.length == 6 && nick.value.isNotBlank() && !busy.value
    val submit = {
        if (ready) {
            busy.value = true
            error.value = ""
            scope.launch {
                if (isClass) collabJoinSheetEnroll(code, nick, busy, joinedClass, error)
                else {
                    collabJoinSheetJoin(code, nick, mode, busy, error)
                    // Success leaves busy set and no error: the session runs, the sheet goes.
                    if (error.value.isEmpty()) onClose()
                }
            }
        }
    }

    if (joinedClass.value.isNotEmpty()) {
        JSheet(trf("Sınıfa katıldın: %s", joinedClass.value),
            tr("Öğretmenin seni sınıf listesinde görür. Ödevlerin Sınıflarım › Öğrenci bölümünde."), onClose) {
            GradientButton(tr("Kapat"), Modifier.fillMaxWidth(), onClick = onClose)
        }
        return
    }

    JSheet(tr("Oturuma katıl"), tr("Ev sahibinin ya da öğretmenin verdiği 6 karakterlik kodu yaz."),
        onDismiss = { if (!busy.value) onClose() }) {
        MiniField(code.value, { v -> code.value = v.take(9); error.value = "" }, Modifier.fillMaxWidth(),
            label = tr("Katılım kodu"), onDone = submit)
        if (isClass) {
            Text(tr("Bu bir sınıf kodu, canlı oturum değil"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(tr("Öğretmeninin verdiği sınıf koduyla öğrenci olarak katılırsın; takma adın öğretmenin sınıf listesinde görünür. Canlı oturum kodları 6 rakamdır."),
                color = cs.onSurfaceVariant, fontSize = 12.sp, lineHeight = 17.sp)
        }
        MiniField(nick.value, { v -> nick.value = v.take(40); error.value = "" }, Modifier.fillMaxWidth(),
            label = tr("Örneğin: Elif"), onDone = submit)
        Text(tr("E-posta ya da gerçek ad gerekmez."), color = cs.onSurfaceVariant, fontSize = 12.sp)
        if (error.value.isNotEmpty()) Text(error.value, color = cs.error, fontSize = 13.sp)
        GradientButton(
            if (busy.value && !isClass) tr("Oturum aranıyor…") else tr("Katıl"),
            Modifier.fillMaxWidth(),
            enabled = ready,
            onClick = submit,
        )
    }
}
