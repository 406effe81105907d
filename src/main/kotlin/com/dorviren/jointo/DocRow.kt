/*
 * One table row of cells, serialized with its cells under "c" and with "h" written only for header
 * rows.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

class DocRow(val cells: MutableList<DocCell>, var header: Boolean = false) {
    fun toJson(): JSONObject = JSONObject().put("c", JSONArray().also { ja -> cells.forEach { ja.put(it.toJson()) } }).apply { if (header) put("h", true) }
}
