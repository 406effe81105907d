package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Composable lambdas reused by HomeSelfTest: the splash screen wrapped in the app theme.
 */
@Suppress("ktlint:standard:class-naming")
object `ComposableSingletons$HomeSelfTestKt` {
    /**
     * The nested lambda is read only when this one runs, so declaring it further down does not
     * leave it uninitialized.
     */
    internal val `lambda$1253027446`: @Composable () -> Unit = {
        JointoTheme(`lambda$-1150471465`)
    }

    /**
     * remember keeps one no-op callback across recompositions.
     */
    internal val `lambda$-1150471465`: @Composable () -> Unit = {
        SplashScreen(remember { {} })
    }
}
