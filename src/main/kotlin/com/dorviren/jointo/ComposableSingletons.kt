package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content lambdas used by MotionSelfTest.
internal object ComposableSingletons {
    /**
     * Each content lambda is held in a val so its JointoTheme wrapper always receives the same
     * instance.
     */
    val lambda_1695333009: @Composable () -> Unit = {
        PdfMergeHost()
    }

    val lambda_1502274830: @Composable () -> Unit = {
        JointoTheme(lambda_1695333009)
    }

    val lambda_838167452: @Composable () -> Unit = {
        PdfMergeHost()
    }

    val lambda_116221437: @Composable () -> Unit = {
        JointoTheme(lambda_838167452)
    }

    val lambda_448505009: @Composable () -> Unit = {
        Box(Modifier.padding(start = 40.dp)) {
            // The empty lambda ignores the menu's callback.
            MegaMenu {}
        }
    }

    val lambda_30210504: @Composable () -> Unit = {
        JointoTheme(lambda_448505009)
    }

    /**
     * New ProjectStore and FilmStore objects are built each time this lambda runs, so their state
     * does not survive recomposition.
     */
    val lambda_332723036: @Composable () -> Unit = {
        HomeScreen(ProjectStore(), 0, 3, { _, _ -> }, {}, FilmStore())
    }

    val lambda_811438549: @Composable () -> Unit = {
        JointoTheme(lambda_332723036)
    }
}
