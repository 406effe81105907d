/*
 * Gathers text fragments in sb until the last one arrives, then parses the whole message as JSON
 * and queues it on inbox.
 */
package com.dorviren.jointo

import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

/**
 * Belleğe tamponlayan WebSocket dinleyicisi — ham çerçeveler yerine JSON nesneleri teslim eder.
 */
class MusicSelfTestBridgeWsListener(
    private val inbox: LinkedBlockingQueue<JSONObject>,
) : WebSocket.Listener {
    val sb = StringBuilder()
    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        sb.append(data)
        if (last) {
            // Messages that are not valid JSON are dropped, and sb is cleared either way.
            runCatching { inbox.add(JSONObject(sb.toString())) }
            sb.setLength(0)
        }
        // Asks for one more message, so delivery continues.
        webSocket.request(1)
        return CompletableFuture.completedFuture(null)
    }
}
