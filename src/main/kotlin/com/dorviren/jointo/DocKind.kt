/*
 * Two document kinds, each carrying a lowercase root string.
 */
package com.dorviren.jointo

enum class DocKind(val root: String) { PROJECT("project"), FILM("film") }
