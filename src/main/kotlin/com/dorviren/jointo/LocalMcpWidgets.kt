package com.dorviren.jointo

import androidx.compose.runtime.staticCompositionLocalOf

/** The widget map a window's widgets report to; null outside a window that exposes one. */
val LocalMcpWidgets = staticCompositionLocalOf<McpWidgetMap?> { null }
