package com.dorviren.jointo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The bold heading at the top of a document inspector panel ("Simge"). */
@Composable
fun PanelTitle(text: String) {
    Text(text, Modifier.padding(bottom = 6.dp), color = DocUi.ink, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
}
