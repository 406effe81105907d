package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.dorviren.jointo.icons.filled.Close
import com.dorviren.jointo.icons.filled.FilterNone

/**
 * The window's top bar: home, the open tabs ([Tabs]) and the create menu ([MegaMenu]); with the
 * custom chrome it is also the drag area (double click maximizes) and holds minimize, maximize and
 * close. On macOS it leaves room for the system buttons under the transparent title bar. With the
 * platform frame elsewhere it still shows the tabs.
 */
@Composable
fun TitleBar(window: FrameWindowScope, state: WindowState) {
    val m = BarMetrics.current
    var mega by remember { mutableStateOf(false) }
    var company by remember { mutableStateOf(false) }
    var addCompany by remember { mutableStateOf(false) }
    var manage by remember { mutableStateOf(false) }
    CompositionLocalProvider(LocalBar provides m) {
        Row(
            Modifier.fillMaxWidth().height(m.bar).background(WindowChrome.BG)
                .pointerInput(Unit) {
                    if (WindowChrome.custom) detectTapGestures(
                        onDoubleTap = { WindowChrome.toggleMax(window.window) },
                        onPress = { WindowChrome.beginDrag(window.window) },
                    )
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // macOS draws its traffic lights in the top-left corner.
            Spacer(Modifier.width(if (AppDirs.isMac) 76.dp else 8.dp))
            // The company mark: companies are switched, added and managed from here.
            Box {
                Box(Modifier.clip(RoundedCornerShape(m.radius)).clickable { company = true }.padding(4.dp)) {
                    CompanyAvatar(Companies.active)
                }
                CompanyMenu(company, { company = false },
                    onFirm = { Tabs.select(null); ShellBus.request = "nav:DOCS" },
                    onAdd = { addCompany = true }, onManage = { manage = true })
            }
            BarTab(Icons.Filled.Home, tr("Ana sayfa"), Tabs.active == null, null) { Tabs.select(null) }
            for (t in Tabs.open) {
                BarTab(null, t.title, Tabs.active == t, { Tabs.close(t) }) { Tabs.select(t) }
            }
            Box {
                BarButton(Icons.Filled.Add, tr("Oluştur")) { if (AppMenu.ready) mega = true }
                if (mega) MegaMenu { mega = false }
            }
            Spacer(Modifier.weight(1f).fillMaxHeight())
            if (WindowChrome.custom) {
                BarButton(null, "–") { state.isMinimized = true }
                BarButton(Icons.Filled.FilterNone, tr("Büyüt")) { WindowChrome.toggleMax(window.window) }
                BarButton(Icons.Filled.Close, tr("Kapat")) { AppMenu.quit() }
            }
        }
    }
    if (addCompany) CompanyAddSheet { addCompany = false }
    if (manage) CompaniesManageSheet { manage = false }
}

/** One tab of the bar: [icon] or the [title], [close] adds a close button. */
@Composable
internal fun BarTab(icon: ImageVector?, title: String, on: Boolean, close: (() -> Unit)?, onClick: () -> Unit) {
    val m = LocalBar.current
    Row(
        Modifier.height(m.item).clip(RoundedCornerShape(m.radius))
            .background(if (on) WindowChrome.TAB else WindowChrome.BG)
            .clickable(onClick = onClick).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (icon != null) Icon(icon, title, Modifier.size(m.tabIcon), tint = if (on) WindowChrome.INK else WindowChrome.MUTED)
        else Text(title, color = if (on) WindowChrome.INK else WindowChrome.MUTED, fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.width(IntrinsicTabWidth))
        if (close != null) Icon(Icons.Filled.Close, tr("Kapat"),
            Modifier.size(m.close).clip(RoundedCornerShape(4.dp)).clickable(onClick = close).padding(3.dp),
            tint = WindowChrome.MUTED)
    }
}

/** Tab titles are cut to this width, so a dozen tabs fit. */
private val IntrinsicTabWidth = 120.dp

/** A square button of the bar showing [icon], or [label] when there is none. */
@Composable
internal fun BarButton(icon: ImageVector?, label: String, onClick: () -> Unit) {
    val m = LocalBar.current
    Box(
        Modifier.size(m.item).clip(RoundedCornerShape(m.radius)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (icon != null) Icon(icon, label, Modifier.size(m.icon), tint = WindowChrome.INK)
        else Text(label, color = WindowChrome.INK, fontSize = 14.sp)
    }
}
