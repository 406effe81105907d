package com.dorviren.jointo

import androidx.compose.runtime.Composable

/**
 * The app-wide Canvac windows, opened through [CanvacUi] from the menus: the recording studio
 * (for the open [editor], filing takes into [films]), the accessibility check of a studio project
 * and the YouTube upload of an exported file.
 */
@Composable
fun CanvacHost(editor: EditorState?, films: FilmStore) {
    if (CanvacUi.record) RecordStudioSheet(editor, films) { CanvacUi.record = false }
    CanvacUi.a11y?.let { s -> A11ySheet(s) { CanvacUi.a11y = null } }
    CanvacUi.youtube?.let { f -> YouTubeSheet(f, f.nameWithoutExtension) { CanvacUi.youtube = null } }
}
