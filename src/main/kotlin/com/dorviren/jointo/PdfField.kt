/*
 * Holds one field's properties, including its page, rectangle and read-only flag.
 */
package com.dorviren.jointo

class PdfField(
    val name: String,
    val kind: String,
    val value: String,
    val options: List<String>,
    val page: Int,
    val rect: FloatArray,
    val readOnly: Boolean,
)
