package com.dorviren.jointo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/**
 * The menu of slide rail entry [i] ([page]): new slide after it, duplicate, hide or show, move up
 * or down, delete. Each item closes the menu first. Delete only asks: it puts the page id into
 * [askDelete], and the rail's confirmation does the rest.
 */
@Composable
fun ColumnScope.SlideRailDropdownItems(
    st: DocEditorState, i: Int, page: DocPage,
    menu: MutableState<Boolean>, askDelete: MutableState<String?>,
) {
    @Composable fun item(label: String, enabled: Boolean = true, action: () -> Unit) =
        DropdownMenuItem(text = { Text(label, fontSize = 13.sp) }, enabled = enabled, onClick = { menu.value = false; action() })
    val n = st.doc.pages.size
    item(td("Yeni slayt")) { SlideOps.add(st, SlideLayout.CONTENT, i + 1) }
    item(td("Çoğalt")) { SlideOps.duplicate(st, i) }
    item(if (page.slide?.hidden == true) td("Slaytı göster") else td("Slaytı gizle")) { SlideOps.toggleHidden(st, i) }
    HorizontalDivider()
    item(td("Yukarı taşı"), enabled = i > 0) { SlideOps.move(st, i, i - 1) }
    item(td("Aşağı taşı"), enabled = i < n - 1) { SlideOps.move(st, i, i + 1) }
    HorizontalDivider()
    item(td("Sil"), enabled = n > 1) { askDelete.value = page.id }
}
