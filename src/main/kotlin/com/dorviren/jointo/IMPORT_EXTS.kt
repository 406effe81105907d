package com.dorviren.jointo

/** Extensions [Backup.importReport] reads: a single `.jointo` package or a full backup `.zip`. */
val IMPORT_EXTS = setOf("jointo", "zip")
