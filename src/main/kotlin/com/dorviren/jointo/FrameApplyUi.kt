package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Kare uygulama isteğinin Compose durumu ve sabit katman ipucu. */
object FrameApplyUi {
    var request by mutableStateOf<ApplyRequest?>(null)

    /**
     * Set once per process and never reset here, so the hint appears at most once.
     */
    private var hinted = false

    /** Sabit katmandaki ilk düzenlemede, birden çok kare varsa ipucunu bir kez gösterir. */
    fun noteStaticEdit(st: EditorState) {
        // With a single frame, sharing has no visible effect, so no hint is shown.
        if (!hinted && st.project.frames.size >= 2) {
            hinted = true
            st.setMessage(tr("Sabit katman: burada yaptığın değişiklik tüm karelerde görünür"))
        }
    }
}
