package com.dorviren.jointo

/** Collects notice codes; other events keep their defaults. */
internal class NoticeCollectorEvents(private val notes: ArrayList<String>) : CollabEvents {
    /**
     * Codes are added in the order they arrive.
     */
    override fun notice(code: String) { notes.add(code) }
}
