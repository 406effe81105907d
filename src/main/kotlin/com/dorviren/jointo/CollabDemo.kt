/*
 * Scripts a fake collaborator: after seeking to frame 0 and a 2.5 s pause, the guest role adds and
 * selects a speech-bubble text, while host and class add a comment, select the first element and,
 * for class, assign a frame to the first other member. Each role then wobbles the session cursor;
 * other kinds stop after the pause.
 */
package com.dorviren.jointo

import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

object CollabDemo {

    suspend fun run(s: CollabSession, st: EditorState, kind: String) {
        val w = st.project.width.toFloat()
        val h = st.project.height.toFloat()
        st.seek(0)
        delay(2500)
        when (kind) {
            "guest" -> {
                st.pushUndo()
                val t = TextEl(tr("Merhaba, ben Elif!"), w * 0.3f, h * 0.3f, 46f, 0xFFE63946.toInt(), bubble = Bubble.SPEECH)
                // coerceIn keeps a stale layerIndex in range; with no layers the bounds become
                // 0..-1 and it throws.
                st.frame.layers[st.layerIndex.coerceIn(0, st.frame.layers.size - 1)].add(t)
                st.touch()
                delay(400); st.setSelection(listOf(t))
                // 400 steps of 120 ms give about 48 s of cursor motion around 55% and 62% of the
                // canvas.
                repeat(400) { i ->
                    s.cursorX = w * (0.55f + 0.08f * sin(i / 9f))
                    s.cursorY = h * (0.62f + 0.05f * kotlin.math.cos(i / 7f))
                    delay(120)
                }
            }
            "host", "class" -> {
                Comments.add(st, w * 0.72f, h * 0.3f,
                    tr("Zıplama biraz hızlı olmuş, iki kare ekleyelim mi?"))
                st.frame.layers.flatten().firstOrNull()?.let { st.setSelection(listOf(it)) }
                if (kind == "class") {
                    s.setClass(true)
                    // Başka bir üye katılana kadar en fazla 30 sn bekle
                    var n = 0
                    // Postfix n++ allows 60 polls at 500 ms before giving up.
                    while (n++ < 60 && s.members.none { m -> m.uid != s.me.uid }) delay(500)
                    delay(1500)
                    val m = s.members.firstOrNull { it.uid != s.me.uid }
                    if (m != null) {
                        // The member is assigned only the second frame's id, and only if that
                        // frame exists.
                        st.project.frames.getOrNull(1)?.let {
                            s.setAssign(m.uid, CollabAssign(setOf(it.id), null))
                        }
                    }
                }
                repeat(400) { i ->
                    s.cursorX = w * (0.25f + 0.1f * cos(i / 8f))
                    s.cursorY = h * (0.7f + 0.06f * sin(i / 6f))
                    delay(120)
                }
            }
        }
    }
}
