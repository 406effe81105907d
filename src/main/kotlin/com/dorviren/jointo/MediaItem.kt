/*
 * The media entry kinds: video file, project scene, music track, user audio clip or title.
 */
package com.dorviren.jointo

import java.io.File

sealed class MediaItem {
    class Video(val f: File) : MediaItem()
    class Scene(val p: Project) : MediaItem()
    class Music(val m: MusicTrack) : MediaItem()
    class UserAudio(val c: AudioClip) : MediaItem()
    data object Title : MediaItem()
}
