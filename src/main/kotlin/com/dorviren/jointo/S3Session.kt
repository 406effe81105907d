package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorviren.jointo.scene3d.Camera3D
import com.dorviren.jointo.scene3d.HumanBone
import com.dorviren.jointo.scene3d.Vec3

/** Seçim / gizmo / pose modu / poz yolu — 3D editör oturum durumu. */
class S3Session {
    /**
     * Every property is Compose state, so assigning a new value recomposes its readers. Null means
     * nothing is selected.
     */
    var selected by mutableStateOf<String?>(null)
    var gizmo by mutableStateOf(Gizmo3D.MOVE)
    var poseMode by mutableStateOf(false)
    var poseBone by mutableStateOf<HumanBone?>(null)
    /**
     * Compose does not see a FloatArray changed in place, so assign a new list instead. Null means
     * there is no draft.
     */
    var pathDraft by mutableStateOf<List<FloatArray>?>(null)
    var shotView by mutableStateOf(false)          // shot kamerası görünümü
    // Bağımsız düzenleme kamera yörüngesi.
    var editCam by mutableStateOf(Camera3D(
        Vec3(0f, 0.7f, 0f),
        Math.toRadians(30.0).toFloat(), Math.toRadians(24.0).toFloat(), 9f, 40f))
    // 3D animasyon kütüphanesi durumları.
    var selClip by mutableStateOf<String?>(null)     // seçili klip adı
    var mapping by mutableStateOf<String?>(null)
    var mocapFor by mutableStateOf<String?>(null)
    var libSection by mutableIntStateOf(0)           // Kütüphane alt bölümü
}
