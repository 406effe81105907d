package com.dorviren.jointo

/** True when a pose has been copied and can be pasted. */
val EditorState.posePasteAvailable: Boolean get() = EditorState.poseClipboard != null
