/*
 * Builds the given kind's demo document, logging any failure and returning null.
 */
package com.dorviren.jointo

public suspend fun buildDocOrNull(kind: String): DocProject? = runCatching { DocDemo.build(kind) }
    .onFailure { System.err.println("Jointo: JOINTO_DOC: $it") }
    .getOrNull()
