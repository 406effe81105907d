package com.dorviren.jointo

import org.json.JSONObject

/**
 * Brand locks: a per-element flag stored under `blk` in the [Element]'s [extra] JSON.
 * `blk` defaults to false when absent.
 */
object BrandLocks {
    const val KEY = "blk"

    /** Whether [e] is brand-locked (safe on null extra / absent key). */
    fun isBrandLocked(e: Element): Boolean = e.extra?.optBoolean(KEY, false) ?: false

    /** Mark or clear [e]'s lock in place. Sets `blk` on a copy of the JSON and prunes extra when
     *  empty; marking also sets [Element.locked], clearing leaves it unchanged. */
    fun mark(e: Element, on: Boolean) {
        // Edits a copy, so the JSONObject e held before is never modified.
        val x = e.extra?.let { JSONObject(it.toString()) } ?: JSONObject()
        if (on) {
            x.put(KEY, true)
            e.locked = true
        } else {
            x.remove(KEY)
        }
        // An empty object is stored as null, so clearing the last key leaves extra null.
        e.extra = x.takeIf { it.length() > 0 }
    }

    /** True when [p] is a brand template. */
    fun editable(p: Project): Boolean = BrandTemplates.isTemplate(p)
}
