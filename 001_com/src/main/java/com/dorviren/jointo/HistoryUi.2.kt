package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Convenience overload that derives the version host from the editor state.
 */
@Composable
fun VersionsSheet(state: EditorState, onDismiss: () -> Unit) {
    // Keyed on the project id as well as the state, so switching projects in the same editor
    // builds a fresh host instead of reusing the old one.
    val host = remember(state, state.project.id) { state.versionHost() }
    VersionsSheet(host, onDismiss)
}

/** Bir projenin ya da çizimin kayıtlı sürümlerini listeler; önizleme ve adlandırma sheet'lerini açar. */
@Composable
fun VersionsSheet(host: VersionHost, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val id = host.id
    // Reading rev as state ties the list below to it; any bump of History.rev flushes and re-reads
    // the versions.
    val rev by History.rev
    // Her revizyon değişiminde bekleyen kayıtlar yazılır ve liste yeniden okunur.
    val list = remember(rev) { History.flush(); History.list(host.kind, id) }
    var preview by remember { mutableStateOf<History.Entry?>(null) }
    var renaming by remember { mutableStateOf<History.Entry?>(null) }
    // Local copy of History.cloudNamed so the switch redraws at once; the click handler writes
    // both together to keep them equal.
    var cloud by remember { mutableStateOf(History.cloudNamed) }
    // Kind "p" marks a project. Only projects get the naming switch and the rename button.
    val project = host.kind == "p"

    JSheet(tr("Sürümler"), tr("Jointo her kayıtta bir sürüm saklar: son bir saatte her kayıt, sonra saatlik ve günlük."), onDismiss) {
        SectionTitle(tr("Şu an"))
        SettingCard {
            SettingRow(tr("Şimdiki hali sakla"), "${list.size} · " + tr("son sürüm") +
                (list.firstOrNull()?.let { " · " + relativeTime(it.ts) } ?: ""),
                icon = Icons.Rounded.Bookmark, iconColor = JointoPurple, onClick = { History.snapshot(host.kind, host.id) })
        }
        SettingCard {
            // Disabled for drawings, where the setting does not apply.
            SettingRow(tr("Ad"), if (project) tr("Açık olunca sürüm su gibi akmaz; yalnız aldığın elle. Bilinçli keşif için kapat.") else tr("Yalnız projelere uygulanır."),
                icon = Icons.Rounded.AcUnit, iconColor = amberWarm, enabled = project,
                onClick = {
                    cloud = !cloud
                    History.cloudNamed = cloud
                },
                trailing = { CardSwitch(cloud) })
        }
        onlineStatus()?.let { Text(it, color = lime, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 6.dp, top = 4.dp)) }
        SectionTitle(tr("Sürümler"))
        if (list.isEmpty()) SettingCard { SettingRow(tr("Henüz sürüm yok"), tr("Çizdikçe buraya akacak"), icon = Icons.Rounded.History, iconColor = cs.onSurfaceVariant) }
        else SettingCard {
            list.forEachIndexed { i, entry ->
                if (i > 0) SettingDivider()
                // Named entries stand out with the accent colour and the "büyük" tag. Unnamed ones
                // use the muted colour.
                SettingRow(entry.label(), relativeTime(entry.ts) + (if (entry.name != null) " · " + tr("büyük") else ""),
                    icon = Icons.Rounded.History, iconColor = if (entry.name != null) JointoPurple else cs.onSurfaceVariant,
                    onClick = { preview = entry },
                    trailing = {
                        // Adlandırma yalnız projelerde sunulur.
                        if (project) Icon(Icons.Rounded.DriveFileRenameOutline, contentDescription = tr("Adlandır"),
                            modifier = Modifier.padding(start = 4.dp).size(16.dp).clip(RoundedCornerShape(10.dp))
                                .background(cs.onSurface.copy(alpha = 0.04f))
                                .clickable { renaming = entry }.padding(6.dp), tint = cs.onSurfaceVariant)
                        IconPill(Icons.Rounded.Restore, tr("Geri al")) { if (History.restore(host.kind, host.id, entry)) toast(tr("Geri alındı")); onDismiss() }
                    })
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Preview and rename sheets are composed after the main sheet, so they stack over it. Setting
    // their state back to null closes them.
    preview?.let { entry ->
        JSheet(entry.label(), relativeTime(entry.ts), onDismiss = { preview = null }) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
                Box(Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(18.dp)).background(Color(color = 0xFF0B0912)).padding(10.dp)) {
                    Canvas(Modifier.fillMaxSize()) {
                        // A non-empty fingerprint wins. A null or empty fp falls back to drawing
                        // the parsed strokes at the canvas size.
                        entry.fp?.takeIf { it.isNotEmpty() }?.let { drawFingerprint(History.fpPoints(it)) }
                            ?: drawThumb(History.parseStrokes(entry.data), Size(size.width, size.height))
                    }
                }
                Text(if (entry.shape == History.SHAPE_IMAGE) tr("İçeriği fotoğraftan geliyor; şimdilik yalnız bu silüet tekrar gösterilebiliyor.") else tr("Kaydın özeti, çizildiği hâliyle."),
                    color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 10.dp))
                Spacer(Modifier.height(14.dp))
                // The toast appears only when restore reports success, but the whole sheet is
                // dismissed either way. The restore pill in the list does the same.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(JointoPurple)
                    .clickable { if (History.restore(host.kind, host.id, entry)) toast(tr("Geri alındı")); onDismiss() }.padding(vertical = 13.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Restore, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(tr("Bunu geri al"), color = Color.White, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // The entered text goes to setName unchanged, including an empty one, and the sheet closes
    // right after.
    renaming?.let { entry ->
        NameSheet(tr("Sürümü adlandır"), tr("Adı boş bırakırsan sürüm yeniden seyreltilebilir."), tr("Sürüm adı"), tr("Kaydet"),
            initial = entry.name.orEmpty(),
            onDone = { s ->
                History.setName(host.kind, id, entry, s)
                renaming = null
            },
        )
    }
}

@Composable
fun IconPill(icon: ImageVector, desc: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(start = 4.dp).size(32.dp).clip(RoundedCornerShape(10.dp))
            .background(JointoPurple.copy(alpha = 0.08f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = desc, modifier = Modifier.size(16.dp), tint = JointoPurple) }
}
