package com.dorviren.jointo

import org.json.JSONObject

/** A document the ops engine edits in place: its kind (project vs film), the live document JSON tree, and the key
 *  map kept beside it. */
class OpsDoc(val kind: DocKind, var json: JSONObject, val keys: MutableMap<String, String> = HashMap())
