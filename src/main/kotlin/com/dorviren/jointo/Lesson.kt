package com.dorviren.jointo

/**
 * A short guided lesson (see [Lessons]): what it is called, how many minutes it takes, its
 * emoji and summary, the template shown as its live demo and the one opened to practise, the
 * tool the editor starts with (null = the default tool), the steps, and whether it is a film
 * lesson rather than a project one.
 */
data class Lesson(
    val title: String,
    val minutes: Int,
    val emoji: String,
    val summary: String,
    val demo: TemplateKind,
    val template: TemplateKind,
    val startTool: Tool?,
    val steps: List<String>,
    val film: Boolean = false,
)
