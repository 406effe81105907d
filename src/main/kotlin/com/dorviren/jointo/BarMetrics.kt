package com.dorviren.jointo

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Üst çubuk ölçüleri; Windows ve macOS için ayrı değerler.
 */
internal class BarMetrics private constructor(
    val bar: Dp,
    val item: Dp,
    val icon: Dp,
    val avatar: Dp,
    val tabIcon: Dp,
    val close: Dp,
    val radius: Dp,
) {
    companion object {
        /**
         * The argument order follows the constructor: bar, item, icon, avatar, tabIcon, close,
         * radius.
         */
        val WIN = BarMetrics(40.dp, 30.dp, 18.dp, 20.dp, 15.dp, 20.dp, 8.dp)
        val MAC = BarMetrics(28.dp, 22.dp, 15.dp, 16.dp, 13.dp, 16.dp, 6.dp)

        /** Bu platformda uygulanan metrikler. */
        val current: BarMetrics get() = if (AppDirs.isMac) MAC else WIN
    }
}  // BarMetrics
