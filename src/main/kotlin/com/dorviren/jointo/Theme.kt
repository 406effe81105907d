/*
 * Defines the app's Compose look: brand colors, a light Material 3 color scheme, a typography that
 * moves every default style onto the Jakarta font family, and shapes mapped from JointoShapes.
 * JointoTheme passes these three to MaterialTheme and wraps the content in a full-size Surface
 * painted with the scheme's background and onBackground colors, so everything inside inherits
 * them. touchSize widens a touch target to at least 44dp only while InputMode.tablet is set.
 * Jakarta loads weights 400 to 800 from resources, and a missing file gives a font built from
 * empty bytes rather than a null.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/* JointoTheme — Compose 테마(색·타이포·모양). */

// brand ramp
val JointoPurple = Color(0xFF6C4DF5)
val JointoPurple2 = Color(0xFF8052F2)
val JointoPink = Color(0xFFFF5CAA)
val JointoTeal = Color(0xFF00C2A8)
val JointoTealDeep = Color(0xFF079984)
val JointoPinkText = Color(0xFFC2186B)
val JointoTealText = Color(0xFF056B5C)

// danger
val JointoDanger = Color(0xFFE84677)
/**
 * Also the light scheme's error color, paired with white onError.
 */
val JointoDangerText = Color(0xFFC8335E)

// panels: the light scheme's surface, outline and onSurfaceVariant
val JPanel = Color.White
val JBdr = Color(0xFFE5E0F2)
val JInk2 = Color(0xFF746E89)

// 리소스가 없으면 빈 바이트로 폰트를 만든다
val Jakarta = FontFamily(listOf(400, 500, 600, 700, 800).map { w -> Font("jakarta-$w", Res.bytes("/font/jakarta_$w.ttf") ?: ByteArray(0), FontWeight(w)) })

/**
 * surfaceContainer, surfaceContainerHigh and surfaceContainerLow are all white like surface, so
 * containers that use them show no tint against it.
 */
private val LightScheme = lightColorScheme(
    primary = JointoPurple, onPrimary = Color.White,
    secondary = JointoTeal,
    tertiary = JointoPink,
    background = Color(0xFFF7F5FF), onBackground = Color(0xFF201B38),
    surface = Color.White, onSurface = Color(0xFF201B38),
    surfaceVariant = Color(0xFFF0EDFB), onSurfaceVariant = Color(0xFF746E89),
    error = JointoDangerText, onError = Color.White,
    outline = Color(0xFFE5E0F2), outlineVariant = Color(0xFFE5E0F2),
    surfaceContainer = Color.White, surfaceContainerHigh = Color.White,
    surfaceContainerLow = Color.White,
)

/* 기본 Typography 의 모든 스타일에 Jakarta 폰트를 입힌다. */
private val JTypography = Typography().let { t ->
    Typography(
        displayLarge = t.displayLarge.j(), displayMedium = t.displayMedium.j(), displaySmall = t.displaySmall.j(),
        headlineLarge = t.headlineLarge.j(), headlineMedium = t.headlineMedium.j(), headlineSmall = t.headlineSmall.j(),
        titleLarge = t.titleLarge.j(), titleMedium = t.titleMedium.j(), titleSmall = t.titleSmall.j(),
        bodyLarge = t.bodyLarge.j(), bodyMedium = t.bodyMedium.j(), bodySmall = t.bodySmall.j(),
        labelLarge = t.labelLarge.j(), labelMedium = t.labelMedium.j(), labelSmall = t.labelSmall.j(),
    )
}

/**
 * extraSmall and small share JointoShapes.sm, and extraLarge takes the sheet shape.
 */
private val JShapes = Shapes(
    extraSmall = JointoShapes.sm, small = JointoShapes.sm,
    medium = JointoShapes.md, large = JointoShapes.lg,
    extraLarge = JointoShapes.sheet,
)

/** 터치 타깃 최소 치수 — 태블릿 입력 모드에서는 max(f, 44dp), 그 외에는 f 그대로. */
fun touchSize(f: Dp): Dp = if (InputMode.tablet) maxOf(f, 44.dp) else f

/**
 * Keeps every other field of the style, such as size, weight and spacing, and swaps only the font
 * family.
 */
private fun TextStyle.j(): TextStyle = copy(fontFamily = Jakarta)

@Composable
fun JointoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightScheme, shapes = JShapes, typography = JTypography) {
        // The background fill and default content color come from the scheme, so content needs no
        // surface of its own.
        Surface(Modifier.fillMaxSize(), color = LightScheme.background, contentColor = LightScheme.onBackground, content = content)
    }
}
