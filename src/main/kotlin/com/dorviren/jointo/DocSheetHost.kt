package com.dorviren.jointo

import androidx.compose.runtime.Composable

/**
 * The document editor's own sheets, by [DocEditorState.sheet]: "export" ([DocExportSheet]),
 * "chart" ([DocChartSheet] for the selected chart), "table" ([DocTableSheet] for the selected table),
 * "icons" ([IconsSheet] adding an icon), "icons-replace" ([IconsSheet] for the selected icon),
 * "sign" ([SignatureSheet]), "elements" ([ElementsSheet], the library's elements) and "business"
 * ([BusinessSheet], the company and customer details).
 */
@Composable
fun DocSheetHost(st: DocEditorState) {
    when (st.sheet) {
        "export" -> DocExportSheet(st)
        "chart" -> {
            val c = st.selected().map { it.second }.filterIsInstance<DocChart>().lastOrNull()
            if (c != null) DocChartSheet(st, c)
        }
        "table" -> (st.single() as? DocTable)?.let { DocTableSheet(st, it) }
        "icons" -> IconsSheet(st)
        "icons-replace" -> (st.single() as? DocIcon)?.let { IconsSheet(st, it) }
        "sign" -> SignatureSheet(st)
        "elements" -> ElementsSheet(st)
        "business" -> BusinessSheet(st)
        else -> {}
    }
}
