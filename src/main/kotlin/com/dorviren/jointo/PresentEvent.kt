package com.dorviren.jointo

/**
 * One entry of a show's navigation log: at [t] seconds the show stood on [page] at click [step].
 * [viaTransition] — the page was entered with its transition playing; [blank] — the blank-screen
 * colour (ARGB), null = none; [ended] — the end screen is up.
 */
class PresentEvent(
    val t: Double,
    val page: Int,
    val step: Int,
    val viaTransition: Boolean,
    val blank: Int?,
    val ended: Boolean,
)
