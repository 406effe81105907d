package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.Close
import com.dorviren.jointo.icons.filled.FilterNone

/**
 * The top bar's content without a window: the [logo] slot, the company mark ([brandMark], a click
 * calls [onBrand]), home and the open tabs ([Tabs]), the create button when [menus] (on macOS the
 * system menu bar holds the commands), and on the right the window buttons: minimize and maximize
 * when given, and close. With [mac] it leaves room for the system's buttons on the left and draws
 * none of its own. [editable] false shows the tabs without reacting to clicks (while the splash or
 * a sheet owns the window). [metrics] defaults to this platform's ([BarMetrics.current]).
 */
@Composable
internal fun TitleBarContent(
    editable: Boolean,
    menus: Boolean,
    maximized: Boolean = false,
    metrics: BarMetrics? = null,
    mac: Boolean = AppDirs.isMac,
    logo: @Composable () -> Unit,
    brandMark: @Composable (Modifier) -> Unit,
    onBrand: () -> Unit,
    onNew: () -> Unit,
    onClose: () -> Unit,
    onMinimize: (() -> Unit)? = null,
    onMaximize: (() -> Unit)? = null,
) {
    val m = metrics ?: BarMetrics.current
    CompositionLocalProvider(LocalBar provides m) {
        Row(
            Modifier.fillMaxWidth().height(m.bar).background(WindowChrome.BG),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // macOS draws its traffic lights in the top-left corner.
            Spacer(Modifier.width(if (mac) 76.dp else 8.dp))
            logo()
            brandMark(Modifier.clickable(enabled = editable, onClick = onBrand))
            BarTab(Icons.Filled.Home, tr("Ana sayfa"), Tabs.active == null, null) { if (editable) Tabs.select(null) }
            for (t in Tabs.open) {
                BarTab(null, t.title, Tabs.active == t, if (editable) ({ Tabs.close(t) }) else null) {
                    if (editable) Tabs.select(t)
                }
            }
            if (menus) BarButton(Icons.Filled.Add, tr("Oluştur")) { if (editable) onNew() }
            Spacer(Modifier.weight(1f).fillMaxHeight())
            if (!mac) {
                onMinimize?.let { BarButton(null, "–", it) }
                onMaximize?.let { BarButton(if (maximized) Icons.Filled.FilterNone else Icons.Filled.CropSquare, tr("Büyüt"), it) }
                BarButton(Icons.Filled.Close, tr("Kapat"), onClose)
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}
