/*
 * Builds composable lambdas for previews and keeps them as fields of one object, so each lambda is
 * created once and reused. Small leaf lambdas (an empty title slot and a Box that applies the
 * modifier it is given) go into TitleBarContent with fixed argument values and no-op callbacks.
 * Each of these setups is then wrapped in JointoTheme. Three title-bar setups repeat this pattern
 * with their own leaf lambdas, and one of them places the bar above a SplashScreen. A last pair
 * shows CompanyMenu inside a Box under the same theme.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared composable lambdas used by the company self-test previews.
object `ComposableSingletons$CompanySelfTestKt` {
    // Empty title slot for the title bar.
    internal val `lambda$-407267534`: @Composable () -> Unit = {
    }

    // Drag area slot: an empty box filling the given modifier.
    internal val `lambda$-854206756`: @Composable (Modifier) -> Unit = { m ->
        Box(m)
    }

    /**
     * Passes fixed positional values (false, true, false, null, false), the two slot lambdas above
     * and three empty callbacks, so the bar renders with no behavior attached.
     */
    internal val `lambda$-549182656`: @Composable () -> Unit = {
        TitleBarContent(
            false,
            true,
            false,
            null,
            false,
            `lambda$-407267534`,
            `lambda$-854206756`,
            {
            },
            {
            },
            {
            }
        )
    }

    internal val `lambda$1819462791`: @Composable () -> Unit = {
        JointoTheme(`lambda$-549182656`)
    }

    internal val `lambda$1150664008`: @Composable () -> Unit = {
    }

    internal val `lambda$-2124157090`: @Composable (Modifier) -> Unit = { m ->
        Box(m)
    }

    internal val `lambda$-1527595910`: @Composable () -> Unit = {
        TitleBarContent(
            false,
            true,
            false,
            null,
            false,
            `lambda$1150664008`,
            `lambda$-2124157090`,
            {
            },
            {
            },
            {
            }
        )
    }

    internal val `lambda$393564371`: @Composable () -> Unit = {
        JointoTheme(`lambda$-1527595910`)
    }

    internal val `lambda$1354451130`: @Composable () -> Unit = {
    }

    internal val `lambda$-100623014`: @Composable (Modifier) -> Unit = { m ->
        Box(m)
    }

    internal val `lambda$1799489544`: @Composable () -> Unit = {
    }

    internal val `lambda$1787442590`: @Composable (Modifier) -> Unit = { m ->
        Box(m)
    }

    internal val `lambda$247100100`: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxSize()) {
            TitleBarContent(
                false,
                true,
                false,
                null,
                false,
                `lambda$1799489544`,
                `lambda$1787442590`,
                {
                },
                {
                },
                {
                }
            )
            // weight(1f) comes from ColumnScope, so it works only inside this Column; it gives the
            // Box all the height left after the title bar, so the splash fills the rest of the
            // screen.
            Box(modifier = Modifier
                .weight(1f)
                .fillMaxWidth()) {
                SplashScreen {}
            }
        }
    }

    internal val `lambda$1894953181`: @Composable () -> Unit = {
        JointoTheme(`lambda$247100100`)
    }

    internal val `lambda$74913678`: @Composable () -> Unit = {
        Box {
            // CompanyMenu gets true as its first argument and four empty callbacks, so its menu
            // actions do nothing here.
            CompanyMenu(
                true,
                {
                },
                {
                },
                {
                },
                {
                }
            )
        }
    }

    internal val `lambda$533893735`: @Composable () -> Unit = {
        JointoTheme(`lambda$74913678`)
    }
}
