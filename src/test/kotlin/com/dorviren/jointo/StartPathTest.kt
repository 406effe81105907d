package com.dorviren.jointo

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.Bitmap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The window's root, AppRoot → DesktopApp → Root, drawn off-screen, comes up on the home screen. */
class StartPathTest {
    @Test
    fun theAppRootOpensOnTheHomeScreen() {
        ShellBus.request = null
        HomeProbe.enabled = true; HomeProbe.bounds.clear()
        val scene = ImageComposeScene(1440, 900, Density(1f)) { AppRoot() }
        val bmp = try {
            var img = scene.render(0L)
            for (i in 1..30) { Thread.sleep(40); img = scene.render(i * 50_000_000L) }
            Bitmap.makeFromImage(img)
        } finally {
            scene.close(); HomeProbe.enabled = false
        }
        // The home screen's side column: every navigation row and the Pro area were laid out.
        val nav = HomeProbe.bounds.keys.filter { it.startsWith("nav:") }.toSet()
        assertEquals((HomeNav.main + HomeNav.quick).map { "nav:${it.name}" }.toSet(), nav)
        assertNotNull(HomeProbe.bounds["pro"], "the Pro area of the home screen")
        // Something was drawn: the frame is not one flat colour.
        val colours = (0 until 1440 step 16).flatMap { x -> (0 until 900 step 16).map { y -> bmp.getColor(x, y) } }.toSet()
        assertTrue(colours.size > 8, "the frame is blank (${colours.size} colours)")
        HomeProbe.bounds.clear()
    }
}
