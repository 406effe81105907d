package com.dorviren.jointo

import androidx.compose.runtime.Composable

/**
 * The app-wide Canvac windows, opened through [CanvacUi] from the menus: the recording studio
 * (for the open [editor], filing takes into [films]) with its region picker and recording indicator,
 * the accessibility check of a studio project
 * and the YouTube upload of an exported file.
 */
@Composable
fun CanvacHost(editor: EditorState?, films: FilmStore) {
    if (CanvacUi.record) RecordStudioSheet(editor, films) { CanvacUi.record = false }
    // The region picker while a rectangle is being chosen, and the indicator that counts down,
    // starts and stops a recording while a session exists.
    RegionPickerWindow()
    RecIndicatorWindow()
    CanvacUi.a11y?.let { s -> A11ySheet(s) { CanvacUi.a11y = null } }
    CanvacUi.youtube?.let { f -> YouTubeSheet(f, f.nameWithoutExtension) { CanvacUi.youtube = null } }
}
