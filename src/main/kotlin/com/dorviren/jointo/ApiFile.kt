package com.dorviren.jointo

import org.json.JSONObject

/** An attached file, parsed from a {name,size,url} block. */
class ApiFile(val name: String, val size: Long, val url: String) {
    companion object {
        /**
         * A null block gives null rather than an empty file.
         */
        fun from(o: JSONObject?): ApiFile? = o?.let {
            ApiFile(it.optString("name"), it.optLong("size"), it.optString("url"))
        }
    }
}
