/*
 * Holds one timeline item's editable settings, with kind choosing title, scene or video as checked
 * by isTitle and isVideo, while copyShot duplicates every field.
 */
package com.dorviren.jointo

import java.util.UUID

class Shot(
    var kind: String,
    var projectId: String? = null,
    var title: String = "",
    var subtitle: String = "",
    var seconds: Float = 3f,
    var repeat: Int = 1,
    var transition: Transition = Transition.DISSOLVE,
    var color: Int = 0xFF6C4DF5.toInt(),
    val id: String = UUID.randomUUID().toString().take(8),
    var trimIn: Float = 0f,
    var trimOut: Float = 0f,
    var speed: Float = 1f,
    var muted: Boolean = false,
    var volume: Float = 1f,
    var trSec: Float = 0.6f,
    var video: String? = null,
) {
    val isTitle get() = kind == TITLE
    val isVideo get() = kind == VIDEO

    companion object {
        const val TITLE = "title"
        const val SCENE = "scene"
        const val VIDEO = "video"
    }

    /**
     * Arguments are positional and must follow the constructor's order; newId false keeps the same
     * id, otherwise a fresh one is drawn.
     */
    fun copyShot(newId: Boolean = true) = Shot(
        kind, projectId, title, subtitle, seconds, repeat, transition, color,
        if (newId) UUID.randomUUID().toString().take(8) else id, trimIn, trimOut, speed,
        muted, volume, trSec, video,
    )
}
