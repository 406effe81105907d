/*
 * Callbacks a link reports about its session; every method has an empty default, so an implementer
 * overrides only the events it handles.
 */
package com.dorviren.jointo

import org.json.JSONObject

interface CollabLinkListener {
    fun onOpen(self: String, hostOnline: Boolean, peers: List<Triple<String, String, String>>) {}
    fun onPeerJoin(peer: String, nick: String, role: String) {}
    fun onPeerLeave(peer: String) {}
    fun onMessage(from: String, data: JSONObject) {}
    fun onBinary(from: String, payload: ByteArray) {}
    fun onHostLeft(graceMs: Long) {}
    fun onHostBack() {}
    fun onError(code: String) {}
    fun onClosed(code: Int, reason: String) {}
}
