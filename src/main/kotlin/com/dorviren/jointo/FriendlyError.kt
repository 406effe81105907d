package com.dorviren.jointo

/** The text a failed job shows the user: the error's own message, or its kind when it has none. */
fun friendlyError(e: Throwable): String =
    e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
