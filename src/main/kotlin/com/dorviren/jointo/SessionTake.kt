package com.dorviren.jointo

import org.json.JSONObject

/** One recorded take. extra holds the source object, so fields not modelled here are written back by toJson. */
class SessionTake(
    var id: String,
    var name: String,
    var file: String,
    var startSec: Double = 0.0,
    var gain: Double = 1.0,
    val extra: JSONObject = JSONObject())
{
    fun toJson(): JSONObject = copyObj(extra).apply {
        put("id", id); put("name", name); put("file", file)
        put("startSec", startSec); put("gain", gain)
    }

    companion object {
        /**
         * A missing id, name or file reads as an empty string. startSec is only raised to 0 when
         * negative, while gain is held within 0 to 2.
         */
        fun from(o: JSONObject): SessionTake = SessionTake(
            id = o.optString("id"), name = o.optString("name"), file = o.optString("file"),
            startSec = o.optDouble("startSec", 0.0).coerceAtLeast(0.0),
            gain = o.optDouble("gain", 1.0).coerceIn(0.0, 2.0), extra = o)
    }
}
