/*
 * When invoked, puts its lesson into lessonSheet, replacing whatever Lesson or null was there.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

internal class GuideLessonClick(
    private val lesson: Lesson,
    private val lessonSheet: MutableState<Lesson?>,
) : Function0<Unit> {
    override fun invoke() {
        lessonSheet.value = lesson
    }
}
