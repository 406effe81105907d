package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Scene3DBake
import javax.swing.SwingUtilities
import org.json.JSONObject

/**
 * After a save from the studio: when the project's 3D layer needs baking ([Scene3DBake.needed]),
 * its frames are rendered in the background ([bakeSceneOrNull] on a copy, with [Scene3DAutoBake]
 * counting), then applied to the project on the UI thread and saved again. A result whose scene
 * changed meanwhile is refused by [Scene3DBake.apply]; the next save bakes anew.
 */
internal fun EditorState.bake3DAfterSave() {
    val p = project
    if (p.scene3d == null || Scene3DAutoBake.running || !Scene3DBake.needed(p)) return
    Scene3DAutoBake.running = true
    // A copy, so the render reads no model the studio is changing.
    val copy = Json.fromJson(JSONObject(Json.toJson(p).toString()), p.id)
    Thread({
        val r = bakeSceneOrNull(copy)
        SwingUtilities.invokeLater {
            Scene3DAutoBake.running = false
            if (r != null && !frozen && Scene3DBake.apply(p, r)) {
                store.save(p)
                Scene3DAutoBake.done++
                bump()
            }
        }
    }, "jointo-3d-bake").apply { isDaemon = true; start() }
}
