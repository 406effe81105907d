/*
 * Holds one shared composable that draws the Material close icon, with its content description
 * passed through tr.
 */
package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Close icon used by the mocap screen.
 */
object ComposableSingletonsMocapScreenKt {
    /**
     * Created once with the object; tr runs on each composition.
     */
    internal val closeIcon:
        @Composable
        () -> Unit =
            {
                Icon(Icons.Default.Close, contentDescription = tr("Kapat"))
            }
}
