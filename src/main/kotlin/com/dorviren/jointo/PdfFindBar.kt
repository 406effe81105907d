/*
 * Draws the find-and-replace bar as a padded, full-width column on the panel colour, with a 1 dp
 * divider below it. The top row holds the query field, a hit counter, previous and next buttons, a
 * toggle for the replace row, a note and a close button. The replace row appears only while
 * ts.replaceOpen is true. Search state lives in ts (query, hits, hit, replaceWith, the open
 * flags), document edits go to st.doc inside st.change, and every navigation path calls gotoHit
 * with -1 or 1.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Find-and-replace bar of the PDF tools screen: the search field with its hit
// navigation and case note, and the optional replace row with its single and
// bulk replace actions.
@Composable
fun FindBar(st: DocEditorState, ts: PdfToolsState) {
    val focus = remember { FocusRequester() }
    // Runs again each time ts.findFocus changes, so the field can be refocused on demand;
    // runCatching absorbs a failing requestFocus, such as when the requester is not yet attached
    // to the field.
    LaunchedEffect(ts.findFocus) { runCatching { focus.requestFocus() } }
    Column(
        Modifier.fillMaxWidth().background(DocUi.panel)
            .padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp), tint = DocUi.muted)
            BasicTextField(ts.query,
                { onFindQueryChanged(ts, it) },
                modifier = Modifier.width(300.dp).height(32.dp).clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .border(1.dp, DocUi.sel.copy(alpha = .5f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 9.dp, vertical = 7.dp).focusRequester(focus).onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only KeyDown is handled, so each press acts once. Returning true
                        // consumes Enter and Escape before the field sees them.
                        when (e.key) {
                            Key.Enter, Key.NumPadEnter -> {
                                // Shift+Enter steps back one hit and plain Enter steps forward,
                                // matching the two arrow buttons.
                                gotoHit(ts, st, if (e.isShiftPressed) -1 else 1); true
                            }

                            // Same effect as the close button at the end of the row.
                            Key.Escape -> {
                                ts.findOpen = false; true
                            }

                            else -> false
                        }
                    },
                textStyle = TextStyle(color = DocUi.ink, fontSize = 13.sp),
                singleLine = true,
                cursorBrush = SolidColor(DocUi.sel))
            Text(
                when {
                    // A blank query shows nothing and no hits shows the no-result text. Otherwise
                    // ts.hit is zero-based and is shown plus one, so hit 0 of 5 reads "1 / 5".
                    ts.query.isBlank() -> ""; ts.hits
                    .isEmpty() -> td("Sonuç yok"); else -> "${ts.hit + 1} / ${ts.hits.size}"
            },
                Modifier.width(80.dp),
                color = if (ts.hits.isEmpty() && ts.query.isNotBlank()) Color(0xFFD8345F) else DocUi.muted,
                fontSize = 12.sp)
            // Both arrow buttons are enabled only while there is at least one hit.
            TipBtn(
                Icons.Default.KeyboardArrowUp,
                td("Önceki") + " (⇧↵)",
                enabled = ts.hits.isNotEmpty()
            ) { gotoHit(ts, st, -1) }
            TipBtn(Icons.Default.KeyboardArrowDown, td("Sonraki") + " (↵)", enabled = ts.hits.isNotEmpty()) {
                gotoHit(
                    ts, st, 1
                )
            }
            // The arrow in the label reflects ts.replaceOpen, and each click flips it, showing or
            // hiding the replace row.
            Chip(
                td("Değiştir") + " ${if (ts.replaceOpen) "▴" else "▾"}", ts.replaceOpen, onClick = {
                    ts.replaceOpen =
                        !ts.replaceOpen
                })
            Text(
                td("Büyük-küçük harf duyarsız (Türkçe I/ı, İ/i)"), color = DocUi.muted, fontSize = 11.sp
            )
            // Takes the leftover width so the close button sits at the right end of the row.
            Spacer(Modifier.weight(1f))
            TipBtn(Icons.Default.Close, td("Kapat") + " (Esc)") { ts.findOpen = false }
        }
        if (ts.replaceOpen) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The 24 dp matches the 18 dp search icon plus the 6 dp spacing, so the replace
                // field lines up under the query field.
                Spacer(Modifier.width(24.dp))
                MiniField(ts.replaceWith, { onReplaceWithChanged(ts, it) }, Modifier.width(300.dp))
                // getOrNull yields null when there are no hits or ts.hit is out of range, and then
                // nothing is changed. Otherwise only the current hit is replaced.
                Chip(td("Değiştir"), false, onClick = {
                    val hit = ts.hits.getOrNull(
                        ts.hit
                    )
                    if (hit != null) st.change {
                        PdfFind.replace(
                            st.doc, hit, ts.replaceWith
                        )
                    }
                })
                Chip(td("Tümünü değiştir"), false, onClick = {
                    if (ts.query.isNotBlank()) {
                        // n is set inside the st.change block and read after it, so the message
                        // shows the count returned by replaceAll. It stays 0 if the block never
                        // runs.
                        var n = 0
                        st.change {
                            n = PdfFind.replaceAll(
                                st.doc, ts.query, ts.replaceWith
                            )
                        }; st.message = tdf("%d eşleşme değiştirildi", n)
                    }
                })
                Text(
                    td("PDF metninde özgün yazı silinir, yerine yeni metin konur (geri alınabilir)."),
                    color = DocUi.muted,
                    fontSize = 11.sp
                )
            }
        }
    }
    // Sits outside the padded column, so the divider spans the full width under the bar.
    Box(
        Modifier.fillMaxWidth().height(1.dp).background(
            DocUi.line
        )
    )
}
