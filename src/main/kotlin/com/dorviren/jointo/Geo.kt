package com.dorviren.jointo

import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.SceneModel

/**
 * The viewport's geometry for this moment: the shot camera at the playhead in shot view, else the
 * free editing camera, over the whole viewport (size in pixels, at least 1 × 1).
 */
internal fun geo(session: S3Session, st: EditorState, scene: SceneModel, size: State<IntSize>): ViewGeo {
    val cam = if (session.shotView) Scene3DEval.cameraAt(scene, st.time) else session.editCam
    val s = size.value
    return ViewGeo(cam, 0f, 0f, s.width.coerceAtLeast(1).toFloat(), s.height.coerceAtLeast(1).toFloat())
}
