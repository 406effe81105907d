/*
 * Holds one project comment in mutable fields, with time defaulting to NaN and frame and replyTo
 * to null; extra may carry a JSONObject.
 */
package com.dorviren.jointo

import org.json.JSONObject

class ProjectComment(
    var id: String,
    var frame: String? = null,
    var time: Float = Float.NaN,
    var x: Float = 0f,
    var y: Float = 0f,
    var author: String = "",
    var color: Int = 0,
    var body: String = "",
    var created: Long = System.currentTimeMillis(),
    var resolved: Boolean = false,
    var replyTo: String? = null
) { var extra: JSONObject? = null }
