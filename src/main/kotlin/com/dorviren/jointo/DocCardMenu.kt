package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * The menu of a document's card on the documents page: moving the document to another company
 * ([MoveToCompanyItems]). With fewer than two companies there is nothing in it, so it isn't drawn.
 */
@Composable
fun DocCardMenu(d: DocProject) {
    val companies = remember(Companies.rev.intValue) { Companies.list().size }
    if (companies < 2) return
    var menu by remember { mutableStateOf(false) }
    Box {
        Icon(Icons.Filled.MoreVert, tr("Daha fazla"), Modifier.size(22.dp).clip(CircleShape).clickable { menu = true }, tint = DocUi.muted)
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            MoveToCompanyItems(d.id, d.company) { menu = false }
        }
    }
}
