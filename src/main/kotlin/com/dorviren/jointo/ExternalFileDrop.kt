package com.dorviren.jointo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import java.io.File
import java.net.URI

/**
 * Accepts files dropped on the element from outside the app (a file manager); [onFiles] gets them
 * in drop order. Nothing is accepted while [enabled] is false.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
fun Modifier.externalFileDrop(enabled: Boolean, onFiles: (List<File>) -> Unit): Modifier =
    if (!enabled) this else composed {
        val cb = rememberUpdatedState(onFiles)
        val target = remember {
            object : DragAndDropTarget {
                override fun onDrop(event: DragAndDropEvent): Boolean {
                    val d = event.dragData() as? DragData.FilesList ?: return false
                    // The drop lists file URIs; an entry that is not a file URI is skipped.
                    val files = d.readFiles().mapNotNull { runCatching { File(URI(it)) }.getOrNull() }
                    if (files.isEmpty()) return false
                    cb.value(files)
                    return true
                }
            }
        }
        dragAndDropTarget(shouldStartDragAndDrop = { it.dragData() is DragData.FilesList }, target = target)
    }
