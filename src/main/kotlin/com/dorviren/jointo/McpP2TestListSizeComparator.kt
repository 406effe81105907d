/*
 * Sorts JSON objects by serialized length, longest first (b before a).
 */
package com.dorviren.jointo

import org.json.JSONObject

class McpP2TestListSizeComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(b.toString().length, a.toString().length)
}
