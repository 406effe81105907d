/*
 * Callbacks a collaboration session raises; every method has an empty default, so a listener
 * overrides only the events it cares about.
 */
package com.dorviren.jointo

import org.json.JSONObject

interface CollabEvents {
        fun status(s: CollabStatus) {}
        fun docChanged() {}
        fun rosterChanged() {}
        fun template(name: String, doc: JSONObject) {}
        fun assetArrived(name: String) {}
        fun notice(code: String) {}
        fun joinRequestsChanged() {}
        fun linkClosed(link: CollabLink, code: Int, reason: String) {}
        fun presenceChanged() {}
    }
