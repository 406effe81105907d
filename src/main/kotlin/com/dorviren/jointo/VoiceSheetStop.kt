/*
 * Returns results through the Ref arguments. clip gets the new AudioClip, cut says whether
 * decoding was truncated, and silent marks a silent take.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Ref

// Finishes the take and stores the new clip, or flags a silent or cut-off take.
suspend fun voiceSheetStop(
    recorder: VoiceRecorder,
    silent: Ref.BooleanRef,
    cut: Ref.BooleanRef,
    clip: Ref.ObjectRef<AudioClip>,
    project: Project,
    startAt: MutableFloatState,
    speaker: MutableIntState,
) {
    val r = recorder.finish()
    if (r is VoiceResult.Ok) {
        // A failed decode returns early and leaves every Ref unchanged.
        val pcm = Audio.decode(r.path) ?: return
        cut.element = pcm.truncated
        clip.element =
            AudioClip(
                r.path,
                trf("Kay\u0131t %d", project.clips.size + 1),
                startAt.floatValue,
                1f,
                speaker.intValue,
                pcm.seconds,
                Audio.envelope(pcm),
            )
    } else if (r == VoiceResult.Silent) {
        silent.element = true
    }
}
