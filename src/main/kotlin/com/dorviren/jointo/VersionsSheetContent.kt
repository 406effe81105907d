/*
 * Renders the body of a versions sheet inside the caller's ColumnScope, driven entirely by its
 * parameters. A VersionHost carries out naming, restoring, thumbnails and opening copies, while
 * preview and renaming are MutableState holders owned by the caller. Rows only write the chosen
 * entry into one of those holders, leaving the caller to react. Restore and open-as-copy go
 * through host and call onDismiss only when they report success.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.Restore
import com.dorviren.jointo.icons.filled.Visibility

// Content of the versions sheet: the name button, the project cloud toggle,
// the empty-list notice and one row per saved version.
@Composable
internal fun ColumnScope.VersionsSheetContent(
    project: Boolean,
    list: List<History.Entry>,
    cs: ColorScheme,
    host: VersionHost,
    cloud: MutableState<Boolean>,
    onDismiss: () -> Unit,
    preview: MutableState<History.Entry?>,
    renaming: MutableState<History.Entry?>,
) {
    // The name button calls host.requestName() with no entry, unlike the per-row rename pill,
    // which writes the row's entry into renaming.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        GradientButton(
            tr("Sürüm olarak adlandır…"), Modifier.weight(1f), Icons.Default.Edit,
            height = 44.dp, onClick = { host.requestName() }
        )
    }
    // The cloud toggle appears only for projects, and its change is routed through setCloudNaming
    // rather than assigned to cloud.value here.
    if (project) {
        DeskToggle(
            tr("Adlandırılmış sürümleri buluta eşitle"), cloud.value,
            tr("Proje kopyası olarak hesabına yüklenir; diğer sürümler yalnızca bu bilgisayarda."),
            { setCloudNaming(cloud, it) }
        )
    }
    // The notice is shown in addition to the Column below, which simply renders no rows for an
    // empty list.
    if (list.isEmpty()) {
        Text(
            if (project) tr("Henüz sürüm yok. Proje kaydedildikçe burada görünür.")
            else tr("Henüz sürüm yok. Film kaydedildikçe burada görünür."),
            color = cs.onSurfaceVariant, fontSize = 13.sp
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        list.forEachIndexed { i, e ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(if (e.named) JointoPurple.copy(alpha = 0.07f) else cs.surface)
                    .border(1.dp, cs.outline, RoundedCornerShape(14.dp)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the thumbnail has the same effect as the preview pill, setting preview
                // to this entry.
                VersionThumb(host, e, Modifier.size(84.dp, 56.dp).clickable { preview.value = e })
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    // Named entries are highlighted purple both in this label and in the row
                    // background.
                    Text(
                        e.label(), color = if (e.named) JointoPurple else cs.onSurface, fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // The newest entry (index 0) is the current state.
                    val prefix = if (i == 0) tr("Şimdiki") + " · " else ""
                    // Size is bytes divided by 1024 and formatted with no decimals, e.g. 51200
                    // bytes gives 50 KB.
                    Text(
                        prefix + relativeTime(e.ts) + " · " + fmt("%.0f KB", e.bytes / 1024f),
                        color = cs.onSurfaceVariant, fontSize = 11.sp, maxLines = 1
                    )
                }
                IconPill(Icons.Default.Visibility, tr("Önizle")) { preview.value = e }
                IconPill(Icons.Default.Edit, tr("Adlandır")) { renaming.value = e }
                // Restore is offered only from index 1 onward. The sheet closes only when
                // host.restore returns true, so a failed restore leaves it open.
                if (i > 0) {
                    IconPill(Icons.Default.Restore, tr("Bu sürümü geri yükle")) {
                        if (host.restore(e)) onDismiss()
                    }
                }
                // The copy pill exists only when host.openCopy is non-null, and, as with restore,
                // the sheet stays open if the callback returns false.
                host.openCopy?.let { open ->
                    IconPill(Icons.Default.ContentCopy, tr("Kopya olarak aç")) {
                        if (open(e)) onDismiss()
                    }
                }
            }
        }
    }
}
