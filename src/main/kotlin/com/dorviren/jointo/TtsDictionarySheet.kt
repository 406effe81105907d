/*
 * Loads the user dictionary's current text into an editable field once and writes the edited text
 * back through TtsDictionary.saveUser when the save chip is pressed, then closes the sheet.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Sheet for editing the user's pronunciation dictionary, one "written = spoken" entry per line.
@Composable
fun TtsDictionarySheet(onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // remember keeps the typed text across recompositions, so the dictionary is read when the
    // sheet enters composition rather than on every keystroke.
    var text by remember { mutableStateOf(TtsDictionary.user().text()) }
    JSheet(tr("Okunuş sözlüğü"), tr("Her satır: yazılış = okunuş. Örnek: Loggerise = Logırays"), onDismiss) {
        OutlinedTextField(
            value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth().height(240.dp),
            placeholder = { Text("Loggerise = Logırays") }
        )
        Spacer(Modifier.height(10.dp))
        // Saving comes before onDismiss, so the stored text is the field's current contents at the
        // moment the sheet closes.
        JChipBtn(tr("Kaydet"), true, cs, center = true) { TtsDictionary.saveUser(text); onDismiss() }
    }
}
