package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The compact text box of the document panels and sheets: white with a line border, and label
 * shown in the faint colour while the box is empty ("Yazı tipi ara…", "Şirket adı"). Every edit
 * goes to onValueChange. When onDone is given, Enter in a single-line box calls it instead of
 * being typed. A password box shows dots in place of the letters.
 */
@Composable
fun MiniField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    singleLine: Boolean = true,
    onDone: (() -> Unit)? = null,
    password: Boolean = false,
) {
    val shape = RoundedCornerShape(8.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        textStyle = TextStyle(fontSize = 13.sp, color = DocUi.ink),
        cursorBrush = SolidColor(DocUi.sel),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier
            .onPreviewKeyEvent { e ->
                val enter = e.key == Key.Enter || e.key == Key.NumPadEnter
                if (onDone != null && singleLine && enter) {
                    if (e.type == KeyEventType.KeyDown) onDone()
                    true
                } else false
            }
            .background(DocUi.panel, shape)
            .border(1.dp, DocUi.line, shape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                if (value.isEmpty() && label != null) Text(label, fontSize = 13.sp, color = DocUi.faint, maxLines = 1)
                inner()
            }
        },
    )
}
