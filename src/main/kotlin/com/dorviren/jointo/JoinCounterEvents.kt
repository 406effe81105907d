package com.dorviren.jointo

import kotlin.jvm.internal.Ref

/** Counts join-request changes; other events keep their defaults. */
internal class JoinCounterEvents(private val changed: Ref.IntRef) : CollabEvents {
    /**
     * Callers read the shared counter after the events fire.
     */
    override fun joinRequestsChanged() { changed.element++ }
}
