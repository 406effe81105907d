/*
 * Draws font-catalog filter chips in a flow row, reading and writing MutableState objects owned by
 * the caller, so each click recomposes the chips and whatever filters on that state.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Search text is capped at 60 characters.
private fun onQueryChanged(query: MutableState<String>, text: String) { query.value = text.take(60) }

@Composable
private fun FlowRowScope.categoryChips(cat: MutableState<GCat?>) {
    // Selected only while the category is null, so it excludes every category chip.
    Chip(td("Tümü"), cat.value == null, onClick = { cat.value = null })
    // Clicking the active category returns the state to null, which reselects the first chip.
    GCat.entries.forEach { c -> Chip(c.label, cat.value == c, onClick = { toggleCategory(c, cat) }) }
}

// Selecting the active category again clears the filter.
private fun toggleCategory(c: GCat, cat: MutableState<GCat?>) { cat.value = if (cat.value == c) null else c }

@Composable
private fun FlowRowScope.filterChips(turkish: MutableState<Boolean>, allScripts: MutableState<Boolean>, favOnly: MutableState<Boolean>, sort: MutableState<GSort>) {
    Chip(td("Türkçe destekli"), turkish.value, onClick = { turkish.value = !turkish.value })
    Chip(td("Tüm alfabeler"), allScripts.value, onClick = { allScripts.value = !allScripts.value })
    Chip(td("Favoriler"), favOnly.value, onClick = { favOnly.value = !favOnly.value })
    Spacer(Modifier.width(8.dp))
    // Sort chips assign without toggling, so one sort always stays selected.
    GSort.entries.forEach { s ->
        Chip(s.label, sort.value == s, onClick = { sort.value = s })
    }
}
