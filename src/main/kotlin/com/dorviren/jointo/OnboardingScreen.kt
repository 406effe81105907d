/*
 * Builds the onboarding screen: three pages, each made of two tr strings and an identifier, go
 * with the color scheme and an endlessly cycling animation value to onboardingContent, drawn
 * inside a full-size gradient box. The content's showLang callback raises a flag that shows
 * LanguageSheet until the sheet's own callback clears it. A separate extension fills a menu bar
 * with two menus.
 */
package com.dorviren.jointo

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.window.MenuBarScope

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val pages = listOf(
        OnbPage(tr("Çiz"), tr("Fikrini kare kare çiz; mürekkep, neon ve pastel fırçalarla renkleri özgürce karıştır."), "onb_draw"),
        OnbPage(tr("Eklemle"), tr("Kemikler ekle, eklemleri sürükle ve karakterine hayat ver. Hazır kuklalar tek dokunuşla dans eder."), "onb_rig"),
        OnbPage(tr("Paylaş"), tr("Animasyonunu GIF veya MP4 olarak dünyayla paylaş."), "onb_share"),
    )
    var showLang by remember { mutableStateOf(false) }
    val cs = MaterialTheme.colorScheme
    val transition = rememberInfiniteTransition(label = "float")
    // Rises from 0 to 1 over 1800 ms and then falls back, so one full cycle takes 3.6 s.
    val floatY by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1800), RepeatMode.Reverse), label = "f",
    )

    // The Unit key runs the setup once per entry into composition; onboardingEffect receives this
    // scope so it can build the disposal result.
    DisposableEffect(Unit) {
        onboardingEffect(onDone, this)
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(
        Brush.verticalGradient(listOf(cs.background, JointoPurple.copy(alpha = 0.08f), JointoPink.copy(alpha = 0.08f)))
    )) {
        onboardingContent(
            onDone = onDone,
            cs = cs,
            showLang = { showLang = true },
            floatY = floatY,
            pages = pages,
            scope = this,
        )
    }
    // Composed after the box, so the sheet draws above the content.
    if (showLang) LanguageSheet { showLang = false }
}

@Composable
internal fun MenuBarScope.appMenuBarContent(mn: List<Char?>, ok: Boolean) {
    // mn must hold at least two entries, or indexing throws; a null entry gives that menu no
    // mnemonic.
    Menu(tr("Dosya"), mn[0]) { AppMenuItems(ok) }
    Menu(tr("Yardım"), mn[1]) { AppMenuBarContent(ok, this) }
}
