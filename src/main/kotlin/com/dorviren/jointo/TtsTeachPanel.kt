/*
 * Shows a panel where the user picks a word from the given text and types how it should be
 * pronounced. The composable keeps none of this state itself. The caller supplies the selected
 * word, the typed pronunciation and the share flag, and gets every change back through the
 * callbacks, so it must pass the updated values back in on the next recomposition. Picking a chip
 * calls onWord, editing calls onSay, and the three buttons call onCancel, onListen or a guarded
 * onSave.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.text.Regex

/**
 * "Yanlış okudu mu?" paneli: metindeki benzersiz kelimeleri (en çok 40) chip
 * olarak gösterir; seçilen kelimenin nasıl okunacağını yazdırır, dinleme ve
 * kaydetme düğmeleri sunar. Giriş yapılmışsa öneriyi herkesle paylaşma
 * seçeneği de gösterilir.
 */
@Composable
fun TeachPanel(
    text: String,
    word: String,
    say: String,
    share: Boolean,
    onWord: (String) -> Unit,
    onSay: (String) -> Unit,
    onShare: (Boolean) -> Unit,
    onListen: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // The chip list is rebuilt only when text changes. For example, "Hello, hello 2024 co-op!
    // succession'i" splits on whitespace, and each token loses leading and trailing
    // non-alphanumerics except hyphens. The apostrophe suffix is then cut off. "2024" and empty
    // tokens are dropped because they contain no letter, and "hello" is dropped as a
    // case-insensitive duplicate of the first "Hello". That leaves Hello, co-op and succession,
    // and at most the first 40 survivors are kept.
    val words = remember(text) {
        text.split(Regex("\\s+"))
            .map { it.trim { c -> !c.isLetterOrDigit() && c != '-' } }
            .map { it.substringBefore('\'') }   // "succession'i" → "succession"
            .filter { w -> w.any { it.isLetter() } }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .take(40)
    }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(JointoPurple.copy(alpha = 0.07f))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tr("Hangi kelimeyi yanlış okudu?"), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            words.forEach { w ->
                val sel = w == word
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp))
                        .background(if (sel) JointoPurple else cs.surface)
                        .clickable { onWord(w) }
                        .padding(horizontal = 9.dp, vertical = 4.dp)
                ) {
                    Text(w, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = if (sel) Color.White else cs.onSurface)
                }
            }
        }
        // Until a word is chosen, only the chips and the buttons are shown.
        if (word.isNotEmpty()) {
            Text(trf("“%s” nasıl okunsun? Duyduğun gibi yaz.", word),
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(cs.surface)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                // This is a controlled field that always displays say and sends each edit to
                // onSay. If the caller does not store the new value, typing appears to do nothing.
                BasicTextField(say, onSay, Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = cs.onSurface, fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(JointoPurple))
            }
            Text(tr("Örnek: Loggerise → Logırays, WhatsApp → Vatsap"), fontSize = 11.sp, color = cs.onSurfaceVariant)
            // Paylaşma seçeneği yalnız giriş yapmış kullanıcılara gösterilir.
            if (Cloud.signedIn) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start) {
                    // The checkbox shows share and reports toggles through onShare. When the user
                    // is not signed in, the row is hidden, but share is still whatever the caller
                    // holds.
                    Checkbox(checked = share, onCheckedChange = onShare,
                        colors = CheckboxDefaults.colors(checkedColor = JointoPurple))
                    Text(tr("Herkes için öner (yalnız kelime ve okunuşu gönderilir)"), fontSize = 12.sp)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            TonalButton(tr("Vazgeç"), Modifier.weight(1f), onClick = onCancel)
            // Listen calls onListen without checking word or say, so the caller must handle an
            // empty selection.
            TonalButton(tr("Dinle"), Modifier.weight(1f), icon = Icons.Default.PlayArrow, onClick = onListen)
            // Save is ignored silently when no word is selected or say is empty or whitespace
            // only, such as "  ". onSave takes no arguments, so the caller must read its own word
            // and say state.
            GradientButton(tr("Kaydet"), Modifier.weight(1f),
                onClick = { if (word.isNotEmpty() && say.isNotBlank()) onSave() })
        }
    }
}
