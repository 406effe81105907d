package com.dorviren.jointo

import androidx.compose.runtime.Composable

/**
 * The document editor's own sheets, by [DocEditorState.sheet]: "export" ([DocExportSheet]) and
 * "chart" ([DocChartSheet] for the selected chart).
 */
@Composable
fun DocSheetHost(st: DocEditorState) {
    when (st.sheet) {
        "export" -> DocExportSheet(st)
        "chart" -> {
            val c = st.selected().map { it.second }.filterIsInstance<DocChart>().lastOrNull()
            if (c != null) DocChartSheet(st, c)
        }
        else -> {}
    }
}
