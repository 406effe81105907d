package com.dorviren.jointo

import org.json.JSONObject

/** Semantische Inhaltsfelder einer Folie. */
class SlideContent(
    val title: String = "",
    val sub: String = "",
    val body: String = "",
    val left: String = "",
    val right: String = "",
    val quote: String = "",
    val author: String = "",
    val image: String? = null,
    val notes: String = "",
    val table: List<List<String>>? = null,
    val chart: JSONObject? = null)
