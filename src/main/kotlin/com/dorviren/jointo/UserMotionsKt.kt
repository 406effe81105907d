/*
 * Editor actions that save all frames of the chosen puppet as a user motion and apply a saved
 * motion to that puppet, showing a message when no puppet exists or when the bone count does not
 * match.
 */
@file:JvmName("UserMotionsKt")

package com.dorviren.jointo

/** Seçili kuklanın tüm karelerini hareket olarak yakalayıp saklar. */
fun EditorState.saveUserMotion() {
    if (!canMove) { message = tr("Önce bir kukla ekle"); return }
    val g = motionPuppet.coerceIn(0, project.rig.puppets.size - 1)
    // The list is loaded first so that the default name's number counts the motions already
    // stored.
    UserMotions.load()
    val m = UserMotions.capture(project, g,
        name = trf("Hareketim %d", UserMotions.list.size + 1)) ?: return
    UserMotions.save(m)
    message = trf("“%s” Hareketlerim'e kaydedildi", m.name)
}

/** Bir kaydedilmiş hareketi seçili kuklaya uygular ve oynatır. */
fun EditorState.applyUserMotion(m: UserMotion, replace: Boolean) {
    if (!canMove) { message = tr("Önce bir kukla ekle"); return }
    val g = motionPuppet.coerceIn(0, project.rig.puppets.size - 1)
    if (!UserMotions.fits(m, project, g)) {
        message = tr("Bu hareket başka yapıdaki bir kukla için kaydedilmiş")
        return
    }
    studioAction {
        frameIndex = UserMotions.apply(project, m, frameIndex, replace, g)
        if (project.keyMode) { KeyAnim.tracksFromFrames(project); KeyAnim.bake(project) }
    }
    touchAll(); playing = true
}
