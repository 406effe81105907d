/*
 * Holds one optional chart-drawing callback, shared across threads.
 */
package com.dorviren.jointo

import org.json.JSONObject

object DocCharts { @Volatile var renderer: ((JSONObject, DocSink, Float, Float, Float, Float) -> Boolean)? = null }
