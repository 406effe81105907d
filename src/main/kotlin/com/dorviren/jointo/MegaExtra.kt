/*
 * One extra menu entry with a label, icon, and optional request text or action.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.vector.ImageVector

class MegaExtra(val label: String, val icon: ImageVector, val request: String? = null, val run: (() -> Unit)? = null)
