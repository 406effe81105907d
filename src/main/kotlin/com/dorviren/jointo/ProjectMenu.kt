/*
 * Bundles menu action callbacks with favId; rename, shareTo and company may be null.
 */
package com.dorviren.jointo

class ProjectMenu(
    val open: () -> Unit,
    val rename: (() -> Unit)?,
    val duplicate: () -> Unit,
    val share: () -> Unit,
    val delete: () -> Unit,
    val favId: String,
    val shareTo: (() -> Unit)? = null,
    val company: String? = null
)
