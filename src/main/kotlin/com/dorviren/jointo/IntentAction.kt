package com.dorviren.jointo

import androidx.compose.ui.graphics.vector.ImageVector

/** Tek bir niyet eylemi: doğrudan bir [run] işi ve/veya bir [choices] seçim listesi taşır. */
internal class IntentAction(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val run: (() -> Unit)? = null,
    val choices: List<IntentChoice> = emptyList(),
)
