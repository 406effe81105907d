package com.dorviren.jointo

/** The camera at the playhead (x, y, zoom, rotation), the resting camera when there is none. */
fun EditorState.cameraNow(): FloatArray = CameraFollow.cameraAt(project, time) ?: Track.CAMERA_IDENTITY.copyOf()
