package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.scene3d.CameraModel
import com.dorviren.jointo.scene3d.SceneModel

/**
 * The 3D layer's action row over its viewport. The view: the free editing camera or the shot camera
 * ([S3Session.shotView]); the shot camera's mode ([s3CameraMode]) and key ([s3KeyCamera]). For the
 * selection: the gizmo ([S3Session.gizmo]), bone posing ([S3Session.poseMode]) and a walk path
 * ([S3Session.pathDraft], finished by [s3FinishPath]) for a character, then [s3Ground],
 * [s3Duplicate], [s3KeyActor] and [s3DeleteSelected]; the selected clip plays in place or with its
 * root motion ([s3SetInPlace]). Under them, the hint of the current mode.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun Scene3DEditBar(state: EditorState, scene: SceneModel, modifier: Modifier = Modifier) {
    // Reading the tick recomposes the row after every edit (camera mode, clip, selection's entity).
    state.tick
    val s = state.s3
    val obj = s.selected?.let { scene.obj(it) }
    val actor = s.selected?.let { scene.actor(it) }
    val clip = actor?.clips?.firstOrNull { it.id == s.selClip }
    Column(modifier.background(MaterialTheme.colorScheme.surface).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            DeskChip(tr("Serbest görünüm"), !s.shotView) { s.shotView = false }
            DeskChip(tr("3B kamera"), s.shotView) { s.shotView = true }
            listOf(CameraModel.ORBIT to tr("Yörünge"), CameraModel.FREE to tr("Serbest"), CameraModel.FOLLOW to tr("Takip"))
                .forEach { (m, label) -> DeskChip(label, scene.camera.mode == m) { state.s3CameraMode(m) } }
            DeskChip(tr("Kamera anahtarı"), false) { state.s3KeyCamera() }
        }
        // The selection's row is one line (scrolling sideways) that keeps its height when nothing is
        // selected, so the scene below does not jump while one picks and edits.
        Row(Modifier.fillMaxWidth().heightIn(min = 34.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (obj == null && actor == null) return@Row
            StudioCaption(trf("%s: %s", if (actor != null) tr("Karakter") else tr("Nesne"), actor?.name ?: obj?.name ?: ""))
            val plain = !s.poseMode && s.pathDraft == null
            listOf(Gizmo3D.MOVE to tr("Taşı"), Gizmo3D.ROTATE to tr("Döndür"), Gizmo3D.SCALE to tr("Ölçekle")).forEach { (g, label) ->
                DeskChip(label, plain && s.gizmo == g) { s.gizmo = g; s.poseMode = false; s.pathDraft = null }
            }
            if (actor != null) {
                DeskChip(tr("Kemik pozu"), s.poseMode) { s.poseMode = !s.poseMode; s.pathDraft = null }
                DeskChip(tr("Yol çiz"), s.pathDraft != null) {
                    s.pathDraft = if (s.pathDraft == null) emptyList() else null; s.poseMode = false
                }
                if (s.pathDraft != null) DeskChip(tr("Bitir"), false) { state.s3FinishPath() }
            }
            DeskChip(tr("Zemine oturt"), false) { state.s3Ground() }
            DeskChip(tr("Çoğalt"), false) { state.s3Duplicate() }
            if (actor != null) DeskChip(tr("Konum anahtarı"), false) { state.s3KeyActor() }
            DeskChip(tr("Sil"), false) { s.pathDraft = null; state.s3DeleteSelected() }
            if (actor != null && clip != null) DeskChip(tr("Yerinde oynat"), clip.inPlace) { state.s3SetInPlace(clip, !clip.inPlace) }
        }
        val bone = s.poseBone
        val hint = when {
            s.pathDraft != null -> tr("Zeminde yol noktalarına tıkla; bitirmek için çift tıkla ya da Enter'a bas, vazgeçmek için Esc.")
            s.poseMode && bone != null -> trf("Seçili eklem: %s", bone.id) + " · " + tr("Halkayı sürükle: kemik döner ve oynatma çubuğuna anahtar yazılır.")
            s.poseMode -> tr("Bir eklem noktasına tıkla, sonra renkli halkalardan birini sürükleyerek döndür.")
            obj == null && actor == null -> tr("Bir nesne ya da karaktere tıklayarak seç. Kütüphane › 3B'den mekân, nesne, karakter ve hareket ekle.")
            else -> tr("Sağ tuşla sürükle: döndür · tekerlek: yaklaş · orta tuş: kaydır · sol tık: seç ve taşı")
        }
        StudioCaption(hint)
    }
}
