package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope

/** A click on a library row's deck button: loads that entry onto deck [d]. */
internal fun deckClick(st: DjScreenState, d: Int, en: DjLibrary.Entry, scope: CoroutineScope) =
    DjLibraryLoadEntry(st, d, en, scope).invoke()
