/*
 * Draws a split button: a clickable row with an add icon and label that calls pickAndAdd, plus a
 * chevron beside its right edge that opens a two-entry dropdown. Whether the menu is open is held
 * in remembered local state; the chevron sets it, and dismissing the menu or choosing either entry
 * clears it. The first entry passes a callback to pickPdfs and, for a non-empty result, merges it
 * into files, rebuilds pdfService and resets the selection, output and status state held outside
 * this function.
 */
package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AddMenu() {
    // Split button: click-left = default action, click-chevron = options menu.
    val menuOpen = remember { mutableStateOf(false) }

    // The Box sizes to the row, so the chevron can be aligned to the row's end and shifted from
    // there.
    Box {
        // Left half — fills button, shows "Dosyaları ekle"
        Row(
            Modifier
                .height(38.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = { pickAndAdd() })
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label beside it carries the meaning, so the icon has no content description.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Text(text = td("Dosyaları ekle…"), fontSize = 14.sp)
        }

        // Chevron half — overlaps the right edge, opens options menu
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = 22.dp)
                .size(22.dp)
                .clip(RoundedCornerShape(4.dp))
                .clickable { menuOpen.value = true }
        )

        // The menu is anchored to the enclosing Box and shows only while menuOpen is true.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            DropdownMenuItem(
                text = { Text(td("PDF ve görselleri seç")) },
                onClick = {
                    menuOpen.value = false
                    pickPdfs { chosen ->
                            if (chosen.isNotEmpty()) {
                                // Keeps the first copy of each uri, so existing entries stay in
                                // place and repeats are dropped: [a, b] + [b, c] gives [a, b, c].
                                files = (files + chosen).distinctBy { it.uri }
                                // The service is rebuilt from the merged list so it never works on
                                // the list from before this pick.
                                pdfService = PdfMergeService(
                                    files,
                                    platformFileSource = PlatformFileSource(),
                                    fileSource = providerSource
                                )
                                // Resetting these stops selection, output and status from
                                // referring to the list as it was before.
                                selected = emptySet()
                                lastVisibleIndex = -1
                                outputFile = null
                                hasChanges = false
                                status = ""
                            }
                        }
                }
            )
            // This entry only closes the menu and calls pickAndConvert; it does not touch files
            // here.
            DropdownMenuItem(
                text = { Text(td("Office ve diğer belgeleri seç")) },
                onClick = {
                    menuOpen.value = false
                    pickAndConvert()
                }
            )
        }
    }
    // spacer on the right sized roughly like the chevron button
    Spacer(Modifier.width(26.dp))
}
