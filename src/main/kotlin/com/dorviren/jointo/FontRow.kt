/*
 * Data holder for one font list row, where id and builtin may be null.
 */
package com.dorviren.jointo

internal class FontRow(val id: String?, val builtin: TextFont?, val name: String, val sub: String)
