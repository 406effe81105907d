/*
 * Renders a full-window PDF merge screen whose controls read and write the shared PdfMerge object
 * instead of local state. PdfMergeHost draws nothing until PdfMerge.open is true. The screen then
 * stacks a toolbar, an optional warning banner, the file preview and a footer. Toolbar actions
 * call into PdfMerge (add, remove, mergeAndOpen, close) and set its grid flag, and the rest of the
 * screen recomposes from items, sel, totalPages, busy, message and thumb.
 */
package com.dorviren.jointo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorviren.jointo.icons.filled.GridView
import com.dorviren.jointo.icons.filled.MergeType

/** "Dosyaları birleştir": ekran-içi PDF birleştirme. Üstte araç çubuğu (butonlar), altta
 *  ızgara/liste önizleme (ızgarada küçük resim boyutu ayarlanır). */
private val MergeBlue = Color(0xFF6C4DF5)

/**
 * Entry point placed in the window tree; while PdfMerge.open is false it emits no UI, so the merge
 * screen costs nothing when closed.
 */
@Composable fun PdfMergeHost() { if (PdfMerge.open) PdfMergeScreen() }

/**
 * Builds the whole merge UI from PdfMerge fields, so any change to them, such as busy turning
 * true, redraws the affected controls.
 */
@Composable
private fun PdfMergeScreen() {
  val cs = MaterialTheme.colorScheme
  val m = PdfMerge

  // Dropped files are added in drop order, in one pass, so the password prompts of protected PDFs
  // come one after another.
  Column(
    Modifier.fillMaxSize().background(cs.background)
      .externalFileDrop(true) { files -> m.add(files) },
  ) {
    /* Tek üst çubuk: ikon + başlık + kapat */
    Row(
      Modifier.fillMaxWidth().height(56.dp)
        .background(cs.surface)
        .border(BorderStroke(1.dp, cs.outlineVariant.copy(0.5f))),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(Modifier.size(56.dp).background(MergeBlue), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.MergeType, null, Modifier.size(26.dp), tint = Color.White)
      }
      Text(td("Dosyaları birleştir"), Modifier.padding(horizontal = 16.dp),
        fontSize = 18.sp, fontWeight = FontWeight.Bold)
      // This spacer and the one after OptionsMenu both have weight 1f, so the leftover width is
      // split equally and the tool group sits centred between the title and the merge button.
      Spacer(Modifier.weight(1f))
      /* Ekle (alt menü) • Kaldır • | • Küçük resimler | Liste • | • Seçenekler */
      AddMenu()
      // Enabled only while something is selected; it passes a new list built from the selection,
      // so remove is not handed the collection it may be changing.
      ToolBtn(Icons.Default.Delete, td("Kaldır"), m.sel.isNotEmpty()) { m.remove(m.sel.toList()) }
      Box(Modifier.width(1.dp).height(28.dp).background(cs.outlineVariant))
      // The third argument is m.grid here and !m.grid for the list button, so exactly one of the
      // two view buttons gets true.
      ToolIcon(Icons.Default.GridView, td("Küçük resimler"), m.grid) { m.grid = true }
      ToolIcon(Icons.Default.List, td("Liste"), !m.grid) { m.grid = false }
      Box(Modifier.width(1.dp).height(28.dp).background(cs.outlineVariant))
      OptionsMenu()
      Spacer(Modifier.weight(1f))
      /* Birleştir (mavi buton) */
      Box(
        Modifier.padding(end = 8.dp).height(38.dp).clip(RoundedCornerShape(8.dp))
          .background(if (m.items.isNotEmpty() && m.totalPages > 0 && !m.busy) MergeBlue else MergeBlue.copy(alpha = 0.35f))
          .clickable(enabled = m.items.isNotEmpty() && m.totalPages > 0 && !m.busy) { m.mergeAndOpen() }
          .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
      ) {
        // The surrounding box takes clicks only when there is at least one file, totalPages is
        // above zero and no merge is running; otherwise it is drawn at 35% alpha and ignores taps.
        Text(if (m.busy) td("Birleştiriliyor…") else td("Birleştir"),
          color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
      }
      /* Kapat */
      Icon(
        Icons.Default.Close, td("Kapat"),
        Modifier.padding(end = 14.dp).size(26.dp).clip(RoundedCornerShape(6.dp)).clickable { m.close() }.padding(3.dp),
        tint = cs.onSurfaceVariant,
      )
    }

    // The banner appears only while message is non-null, and clearing it removes the strip.
    m.message?.let {
      Text(
        it,
        Modifier.fillMaxWidth().background(Color(0xFFFFF4E5)).padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color(0xFF8A5300),
        fontSize = 13.sp,
      )
    }

    // weight(1f) gives the preview all height left after the toolbar, banner and footer, which
    // keeps the footer pinned to the bottom.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      if (m.items.isEmpty()) EmptyState()
      else if (m.grid) MergeGrid()
      else MergeList()
    }

    // The footer is shown only when the list has files.
    if (m.items.isNotEmpty()) {
      Row(
        Modifier.fillMaxWidth().height(44.dp).background(cs.surface)
          .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          tdf("%d dosya · %d sayfa", m.items.size, m.totalPages),
          color = cs.onSurfaceVariant,
          fontSize = 13.sp,
        )
        Spacer(Modifier.weight(1f))
        if (m.grid) {
          Text("−", color = cs.onSurfaceVariant, fontSize = 16.sp)
          // Present only in grid mode; it sets thumb between 120 and 320, and in list mode thumb
          // keeps its last value for when the grid returns.
          Slider(
            value = m.thumb,
            onValueChange = { m.thumb = it },
            valueRange = 120f..320f,
            modifier = Modifier.width(180.dp).padding(horizontal = 8.dp),
          )
          Text("+", color = cs.onSurfaceVariant, fontSize = 16.sp)
        }
      }
    }
  }
}
