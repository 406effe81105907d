/*
 * Keeps the slide shortcuts installed while this bar is in composition and draws the slide
 * editor's tool row. The DisposableEffect saves the current Shortcuts.handler, installs a
 * SlideKeyHandler for st, and gives both to RestoreShortcutHandler, whose result is the effect's
 * dispose step. Two remembered flags hold whether the media and present menus are open. The export
 * sheet is drawn below the row whenever st.sheet holds "slide-export".
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import com.dorviren.jointo.icons.filled.TextFields

/**
 * The tool row of the slide editor (a presentation open in [DocPanel]): text, a bulleted list,
 * an image and a video on the current slide, the "Sun" menu (from the start, from this slide,
 * record while presenting) and the export sheet. While it is shown the window's keys go to the
 * slide shortcuts ([SlideKeyHandler]: F5, Ctrl+Enter, Ctrl+M ...).
 */
@Composable
fun SlideBar(st: DocEditorState) {
    // Keyed on st, so a new editor state disposes the old effect and installs a handler bound to
    // the new state.
    DisposableEffect(st) {
        // The handler being replaced is read before the assignment below, so it can still be
        // handed to the dispose step.
        val prev = Shortcuts.handler
        val h: (KeyEvent) -> Boolean = SlideKeyHandler(st)
        Shortcuts.handler = h
        RestoreShortcutHandler(h, prev)
    }
    // Each flag opens one dropdown, and every item of that menu sets it back to false before it
    // acts, as dismissal does.
    val present = remember { mutableStateOf(false) }
    val media = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().height(44.dp).background(DocUi.panel)
            .horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Text is placed where the slide is clicked next, as the document tools do.
        TipBtn(Icons.Filled.TextFields, td("Metin kutusu"), st.tool == DocTool.TEXT, text = td("Metin")) {
            // A second press on an active text tool clears the tool to null instead of keeping it.
            st.tool = if (st.tool == DocTool.TEXT) null else DocTool.TEXT
        }
        TipBtn(null, td("Madde listesi"), text = td("Madde listesi")) { SlideInsert.bullets(st, slideIndex(st)) }
        TipBtn(PdfIcons.addAPhoto, td("Görsel ekle"), text = td("Görsel")) { DocActions.addImage(st) }
        Box {
            TipBtn(null, td("Medya"), text = td("Medya") + " ▾") { media.value = true }
            DropdownMenu(media.value, onDismissRequest = { media.value = false }) {
                DropdownMenuItem(text = { Text(td("Video ekle (MP4, MOV)")) },
                    onClick = { media.value = false; SlideInsert.video(st, slideIndex(st)) })
            }
        }
        Spacer(Modifier.width(18.dp))
        PdfSep()
        Box {
            TipBtn(null, td("Sun") + " (F5)", text = td("Sun") + " ▾") { present.value = true }
            DropdownMenu(present.value, onDismissRequest = { present.value = false }) {
                DropdownMenuItem(text = { Text(td("Baştan başlat")) },
                    onClick = { present.value = false; PresentUi.start(st.doc, -1) })
                DropdownMenuItem(text = { Text(td("Bu slayttan başlat")) },
                    onClick = { present.value = false; PresentUi.start(st.doc, slideIndex(st)) })
                DropdownMenuItem(text = { Text(td("Sunarken kaydet")) },
                    onClick = { present.value = false; PresentUi.start(st.doc, slideIndex(st), record = true) })
            }
        }
        // Shown as active while the export sheet is the open sheet.
        TipBtn(PdfIcons.fileDownload, td("Sunumu dışa aktar"), st.sheet == "slide-export", text = td("Dışa aktar")) {
            st.sheet = "slide-export"
        }
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(DocUi.line))
    // The sheet composes only while st.sheet holds this key, and SlideExportSheet sets it back to
    // null on close unless an export is running.
    if (st.sheet == "slide-export") SlideExportSheet(st)
}
