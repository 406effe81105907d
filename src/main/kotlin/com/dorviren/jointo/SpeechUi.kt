package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Hosts the speech screen and opens speech navigation from the JOINTO_START environment setting.
@Composable
fun SpeechHost() {
    // "speech" opens page 0, "speech-stt" opens page 1; anything else leaves navigation alone
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the variable is read once when the host enters composition; an unset
        // variable gives null and opens nothing.
        val start = System.getenv("JOINTO_START")
        if (start == "speech") SpeechNav.open(0) else if (start == "speech-stt") SpeechNav.open(1)
    }
    // While alive is false the screen leaves composition entirely, unlike the zero-size case
    // below.
    if (!SpeechNav.alive) return
    // full size when opened, otherwise kept composed at zero size
    Box(
        modifier = if (SpeechNav.open) Modifier.fillMaxSize() else Modifier.size(0.dp),
        contentAlignment = Alignment.TopStart,
    ) { SpeechScreen() }
}
