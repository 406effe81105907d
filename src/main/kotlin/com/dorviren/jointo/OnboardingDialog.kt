package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState

/** [OnboardingScreen] in a window of its own; its end writes the "onboarded" flag, then [onDone]. */
@Composable
fun OnboardingDialog(onDone: () -> Unit) {
    val finish = { Prefs.of("jointo").put("onboarded", true); onDone() }
    DialogWindow(onCloseRequest = finish, state = rememberDialogState(size = DpSize(1100.dp, 720.dp)), title = "Jointo") {
        JointoTheme { OnboardingScreen(finish) }
    }
}
