package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import com.dorviren.jointo.icons.outlined.StarOutline

/**
 * Favoriler sayfasının başlık ve boş durum lambdaları.
 */
object ComposableSingletonsHomePagesKt {
    // Favoriler başlığı
    @JvmField
    internal var favoritesHeader: @Composable () -> Unit = {
        PageHead(
            title = tr("Favoriler"),
            subtitle = tr("Yıldızladığın projeler ve filmler"),
        )
    }

    // Favoriler EmptyState
    @JvmField
    internal var favoritesEmptyState: @Composable () -> Unit = {
        EmptyState(
            title = tr("Henüz favorin yok"),
            body = tr("Bir projenin köşesindeki yıldıza dokun; burada hep elinin altında olsun."),
            icon = Icons.Outlined.StarOutline,
        )
    }
}
