package com.dorviren.jointo

/** Bekleyen bir silme; `commit` silmeyi gerçekleştirir. */
class PendingDelete(val id: String, val name: String, val film: Boolean, val commit: () -> Unit)
