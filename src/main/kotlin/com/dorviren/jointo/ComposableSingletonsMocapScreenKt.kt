package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Close icon used by the mocap screen.
 */
@Suppress("ktlint:standard:class-naming")
object `ComposableSingletons$MocapScreenKt` {
    /**
     * The description goes through tr so screen readers hear the translated label.
     */
    internal val `lambda$1813985387`:
        @Composable
        () -> Unit =
            {
                Icon(Icons.Default.Close, contentDescription = tr("Kapat"))
            }
}
