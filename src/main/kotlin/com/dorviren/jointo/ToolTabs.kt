/*
 * Routes hide, show, close and icon requests for the two tool windows by their string ids. hideAll
 * always hides both windows. The other calls act only on a matching id and do nothing for unknown
 * ids.
 */
package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import com.dorviren.jointo.icons.filled.MergeType
import com.dorviren.jointo.icons.filled.Mic

/** Araç sekmelerinin pencerelerini yönetir. */
object ToolTabs {
    const val SPEECH = "speech"
    const val MERGE = "merge"

    /** Tüm araç pencerelerini gizler. */
    fun hideAll() {
        SpeechNav.hide()
        PdfMerge.hide()
    }

    /** Verilen aracın penceresini yeniden gösterir. */
    fun show(id: String) {
        when (id) {
            SPEECH -> SpeechNav.reveal()
            MERGE -> PdfMerge.reveal()
        }
    }

    fun kill(id: String) {
        when (id) {
            SPEECH -> SpeechNav.close()
            MERGE -> PdfMerge.close()
        }
    }

    /**
     * Any id other than SPEECH, including unknown ids, gets the merge icon.
     */
    fun icon(id: String): ImageVector =
        if (id == SPEECH) Icons.Filled.Mic else Icons.Filled.MergeType
}
