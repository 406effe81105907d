/*
 * Keeps composable content as lambda properties of a singleton object, so each screen is one
 * reusable value; each Themed entry runs its plain counterpart inside JointoTheme.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content lambdas used by MotionSelfTest.
internal object ComposableSingletons {
    val pdfMerge: @Composable () -> Unit = {
        PdfMergeHost()
    }

    val pdfMergeThemed: @Composable () -> Unit = {
        JointoTheme(pdfMerge)
    }

    /**
     * Same body as pdfMerge, but a separate lambda instance.
     */
    val pdfMergeDrag: @Composable () -> Unit = {
        PdfMergeHost()
    }

    val pdfMergeDragThemed: @Composable () -> Unit = {
        JointoTheme(pdfMergeDrag)
    }

    /**
     * Insets the menu 40 dp from the start edge and gives MegaMenu an empty trailing lambda.
     */
    val megaMenu: @Composable () -> Unit = {
        Box(Modifier.padding(start = 40.dp)) {
            MegaMenu {}
        }
    }

    val megaMenuThemed: @Composable () -> Unit = {
        JointoTheme(megaMenu)
    }

    /**
     * Builds new ProjectStore and FilmStore objects each time this lambda runs; both callbacks do
     * nothing.
     */
    val homeScreen: @Composable () -> Unit = {
        HomeScreen(ProjectStore(), 0, 3, { _, _ -> }, {}, FilmStore())
    }

    val homeScreenThemed: @Composable () -> Unit = {
        JointoTheme(homeScreen)
    }
}
