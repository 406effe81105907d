/*
 * Stacks a SheetLabel heading over caller content in a full-width column, keeping 6dp between
 * children.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A titled group of a sheet: a SheetLabel over its content. */
@Composable
fun SheetSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SheetLabel(title)
        // The content runs in this column's scope, so spacedBy also puts 6dp between each item it
        // emits, not only below the heading.
        content()
    }
}
