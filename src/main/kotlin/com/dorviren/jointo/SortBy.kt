/*
 * Sort orders whose display label is translated through tr on every read.
 */
package com.dorviren.jointo

enum class SortBy(private val tl: String) { DATE("Tarihe göre"), NAME("Ada göre"), LENGTH("Süreye göre"); val label get() = tr(tl) }
