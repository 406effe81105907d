package com.dorviren.jointo

import androidx.compose.ui.focus.FocusRequester

// Takes focus on launch so key presses reach this screen; a failed request is ignored.
private fun focusOnLaunch(focus: FocusRequester) { runCatching { focus.requestFocus() } }
