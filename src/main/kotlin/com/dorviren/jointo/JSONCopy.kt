package com.dorviren.jointo

import org.json.JSONObject

/**
 * JSONObject'in derin kopyası — toString üzerinden yeniden ayrıştırarak.
 */
object JSONCopy {
    /** Tam derin kopya. */
    fun of(o: JSONObject): JSONObject = JSONObject(o.toString())
}
