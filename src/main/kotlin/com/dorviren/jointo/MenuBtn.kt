package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A PDF toolbar button that opens the menu [key] of [PdfMenus]. [open] is the key of the menu that
 * is open now and [set] opens or closes one, so the toolbar's menus share one state and at most one
 * is open.
 */
@Composable
internal fun menuBtn(st: DocEditorState, icon: ImageVector, label: String, key: String, open: String?, set: (String?) -> Unit) {
    Box {
        TipBtn(icon, label, open == key, text = "$label ▾") { set(if (open == key) null else key) }
        DropdownMenu(open == key, onDismissRequest = { set(null) }) { menuItems(key, set, st) }
    }
}
