package com.dorviren.jointo

/** Holds an optional handler for the close action. */
object CloseGuard { var onClose: (() -> Unit)? = null }
