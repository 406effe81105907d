package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import com.dorviren.jointo.icons.automirrored.filled.DirectionsWalk
import com.dorviren.jointo.icons.filled.Accessibility
import com.dorviren.jointo.icons.filled.CameraFront
import com.dorviren.jointo.icons.filled.Checkroom
import com.dorviren.jointo.icons.filled.ContentCopy

/**
 * Wrapper de íconos. Los vectores vienen del paquete propio `icons`
 * (caminata, cuerpo, cámara, conjunto, copia).
 */
object JointoIcons {
    /**
     * Getters, not stored values, so each read evaluates the icon property again. Icons.Default is
     * the same set as Icons.Filled.
     */
    val puppet    get() = Icons.Default.Accessibility
    val motion    get() = Icons.AutoMirrored.Filled.DirectionsWalk
    val mocap     get() = Icons.Default.CameraFront
    val dress     get() = Icons.Default.Checkroom
    val duplicate get() = Icons.Default.ContentCopy
}
