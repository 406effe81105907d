package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.UserLibrary3D
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The studio library's 3D tab: places, props, characters, motions and the user's imported assets
 * ([S3Session.libSection] 0..4). A row adds its item to the 3D scene ([s3AddItem]; a motion goes to
 * the selected character), the import row brings files into the user library, and the selected
 * character can be driven by the camera ([Scene3DMocapPanel]).
 */
@Composable
internal fun Library3DTab(state: EditorState) {
    val s = state.s3
    val scope = rememberCoroutineScope()
    val importing = remember { mutableStateOf(false) }
    val rev = remember { mutableIntStateOf(0) }
    val sections = listOf(
        tr("Mekânlar") to Catalog3D.PLACE, tr("Nesneler") to Catalog3D.PROP, tr("Karakterler") to Catalog3D.CHAR,
        tr("Hareketler") to Catalog3D.MOTION, tr("Varlıklarım") to "",
    )
    StudioChipRow(scrollable = true) {
        sections.forEachIndexed { i, (label, _) -> DeskChip(label, s.libSection == i) { s.libSection = i } }
    }
    val kind = sections.getOrNull(s.libSection)?.second ?: Catalog3D.PLACE
    // Reading rev lists the user library again after an import.
    rev.intValue
    val items = if (kind.isEmpty()) UserLibrary3D.items() else Catalog3D.all().filter { it.kind == kind }
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        if (kind.isEmpty()) {
            StudioCaption(tr("Mixamo'dan ya da başka bir araçtan indirdiğin modelleri ve hareketleri buraya içe aktar. Mixamo karakteri (With Skin) karakter olur, Without Skin dosyaları hareket olur; iskelet kendiliğinden eşlenir."))
            Text(
                if (importing.value) tr("İçe aktarılıyor…") else tr("İçe aktar… (GLB, glTF, VRM, FBX, DAE, OBJ)"),
                Modifier.fillMaxWidth().clickable(enabled = !importing.value) {
                    val files = FileDialogs.openMany(tr("3B model ya da hareket içe aktar"),
                        listOf("glb", "gltf", "vrm", "fbx", "dae", "obj", "j3m"))
                    if (files.isNotEmpty()) {
                        importing.value = true
                        scope.launch { runLibraryImport(state, s, files, importing, rev) }
                    }
                }.padding(8.dp),
                color = MaterialTheme.colorScheme.primary,
            )
        }
        items.forEach { item ->
            key(item.id) {
                // The thumbnail is made on a background thread; the row shows the name meanwhile.
                val thumb = produceState<ImageBitmap?>(null, item.id) {
                    value = withContext(Dispatchers.IO) { thumb3dImage(item) }
                }
                Row(Modifier.fillMaxWidth().clickable { state.s3AddItem(item) }.padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(48.dp)) { thumb.value?.let { Image(it, item.name, Modifier.size(48.dp)) } }
                    Spacer(Modifier.width(10.dp))
                    Text(item.name, color = MaterialTheme.colorScheme.onSurface)
                }
            }
        }
        // The selected character: drive it with the camera (the panel closes itself).
        val actor = state.s3Actor()
        if (actor != null) {
            if (s.mocapFor == actor.id) Scene3DMocapPanel(state, actor.id, Modifier.fillMaxWidth())
            else Text(tr("Kamerayla canlandır (3B)"),
                Modifier.fillMaxWidth().clickable { s.mocapFor = actor.id }.padding(8.dp),
                color = MaterialTheme.colorScheme.primary)
        }
    }
}
