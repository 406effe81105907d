package com.dorviren.jointo

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * A tool call result in MCP shape — content parts plus an optional
 * structuredContent object. isError marks a TOOL-reported failure the agent
 * can react to (bad input, missing object...); protocol errors are thrown,
 * not represented here.
 */
class McpResult(
    val content: JSONArray,
    val isError: Boolean = false,
    val structured: JSONObject? = null,
) {
    companion object {

        /**
         * A plain text result with no structuredContent.
         */
        fun text(s: String) = McpResult(
            JSONArray().put(JSONObject().put("type", "text").put("text", s)))

        /**
         * The same object goes out twice: as indented text for clients that only read content, and
         * as structuredContent.
         */
        fun json(o: JSONObject) = McpResult(
            content = JSONArray().put(
                JSONObject().put("type", "text").put("text", o.toString(1))),
            structured = o)

        /**
         * A single text part flagged isError, so the agent sees a recoverable tool failure.
         */
        fun error(s: String) = McpResult(
            JSONArray().put(JSONObject().put("type", "text").put("text", s)),
            isError = true)

        /** PNG image part (base64). MCP image content = {type,data,mimeType}. */
        fun image(png: ByteArray, caption: JSONObject) = McpResult(
            JSONArray()
                .put(JSONObject()
                    .put("type", "image")
                    .put("data", Base64.getEncoder().encodeToString(png))
                    .put("mimeType", "image/png"))
                .put(JSONObject().put("type", "text").put("text", caption.toString())))
    }
}
