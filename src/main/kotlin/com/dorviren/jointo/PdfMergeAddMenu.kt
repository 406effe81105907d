/*
 * Formats byte counts and builds the screen and menu that feed the merge list held by PdfMerge.
 * The screen reads PdfMerge.items for a scrollable column of thumbnails. Files dropped on the list
 * area are appended through PdfMerge.add. A slider writes PdfMerge.thumb, which also sizes every
 * thumbnail. AddMenu offers a file entry and a folder entry.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Bayt sayısını okunur boyuta çevirir (1000 tabanlı).
fun humanSize(b: Long): String = when {
    // Decimal units with one decimal place, so 1_500_000 gives "1.5 MB".
    b >= 1_000_000L -> "%.1f MB".format(b / 1e6)
    // Integer division truncates, so 1_999 gives "1 KB" and 999_999 gives "999 KB".
    b >= 1_000L -> "%d KB".format(b / 1000)
    else -> "$b B"
}

@Composable
private fun PdfMergeScreen() {
    // m.thumb is read here for the thumbnail size and written by the slider below, so moving the
    // slider resizes every thumbnail.
    val m = PdfMerge
    val files = m.items

    // The weighted Box takes all height left over after the slider, keeping the slider visible at
    // the bottom.
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 6.dp)) {
        // Bırakılan dosyalar listenin sonuna eklenir.
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .externalFileDrop(true) { m.add(it) }
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                items(files) { item ->
                    Thumb(item, Modifier.size(m.thumb.dp))
                }
            }
        }

        // Küçük resim boyu, dp.
        Slider(value = m.thumb, onValueChange = { m.thumb = it }, valueRange = 120f..320f)
    }
}

@Composable
fun AddMenu() {
    // Remembered across recompositions, and reset to false on dismiss and by each entry before it
    // acts.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Default.Add, null)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text(td("Dosya…")) },
                onClick = { open = false; pickAndAdd() },
                leadingIcon = { Icon(Icons.Default.Description, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface) }
            )
            // When pickFolder returns null nothing is added; otherwise the folder goes to
            // PdfMerge.add as a one-element list, the same entry point drops use.
            DropdownMenuItem(
                text = { Text(td("Klasör…")) },
                onClick = {
                    open = false
                    FileDialogs.pickFolder(td("Klas\u00f6r\u2026"), AppDirs.desktop)?.let { PdfMerge.add(listOf(it)) }
                },
                leadingIcon = { Icon(Icons.Default.Folder, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface) }
            )
        }
    }
}
