/*
 * Builds a one-screen onboarding layout: a top bar with logo and language chip, a drifting hero
 * image, a headline, three feature cards side by side and a start button. A single Animatable,
 * started once in a LaunchedEffect, drives the hero's drift. Its value is read during composition,
 * so the screen recomposes as it moves. A remembered flag opens the language sheet and is cleared
 * by that sheet's callback. The start button hands control back through onDone.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.autoAwesome

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Survives recomposition. The language chip sets it to true and the sheet's callback at the
    // end resets it, so the sheet is composed only in between.
    val showLang = remember { mutableStateOf(false) }

    // Sürekli yumuşak "uçan" dalgalanma — hero görselinin yukarı-aşağı
    // süzülmesi (offset) için yavaş bir döngü.
    val heroFloat = remember { androidx.compose.animation.core.Animatable(0f) }
    // Keyed on Unit, so it starts once when the screen enters composition and is cancelled when it
    // leaves. animateTo with an infinite spec never returns. Reverse mode runs the value 0 to 1
    // over 2400 ms and then back, instead of jumping back to 0.
    LaunchedEffect(Unit) {
        heroFloat.animateTo(
            1f,
            androidx.compose.animation.core.infiniteRepeatable(
                animation = androidx.compose.animation.core.tween(2400, easing = androidx.compose.animation.core.FastOutSlowInEasing),
                repeatMode = androidx.compose.animation.core.RepeatMode.Reverse,
            ),
        )
    }
    // 0 → 1 → 0 arasında gidip gelen değer (bir tam döngü ≈ 4.8 sn)
    val float = heroFloat.value
    // Rebuilt on every composition, which happens each animation frame because heroFloat.value is
    // read above. Each entry supplies the title, body and img values that the cards read.
    val pages = listOf(
        OnbPage(
            "Fotoğrafla. Eklemle. Canlandır.",
            "Onay, para, görev veya evlilik teklifi fark etmez — odaklı fotoğraflarını AI ile birleştir.",
            Res.OB1,
        ),
        OnbPage(
            "Para konuşunca herkes haklı.",
            "Paralı içeriklere giden kapı, önce doğrulanmış yaşınla açılır. Satın al, sat, kazan:",
            Res.OB2,
        ),
        OnbPage(
            "Yolculuğa başla",
            "Jointo'yla sekmeler arasında sürtünmesizce ilerleriz — hesabın güvende, ritmin sana ait.",
            Res.OB4,
        ),
    )
    // BoxWithConstraints is needed for maxHeight, which sets the hero height to 46% of it capped
    // at 460 dp. For example, 900 dp gives 414 dp, while 1200 dp gives 552 dp, which is capped to
    // 460 dp.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        cs.background,
                        cs.surface,
                        cs.secondaryContainer.copy(alpha = 0.45f),
                    ),
                ),
            ),
    ) {
        Column(
            Modifier
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Üst çubuk — logo + dil seçici
            Row(
                Modifier.fillMaxWidth().padding(start = 32.dp, top = 18.dp, end = 32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LogoMark(40.dp)
                // Takes all spare width, which pushes the language chip to the right edge.
                Spacer(Modifier.weight(1f))
                // The label reflects the current I18n.lang. Tapping it sets showLang, which opens the language sheet.
                Text(
                    "${I18n.lang.flag} ${I18n.lang.label}",
                    Modifier.clip(RoundedCornerShape(12.dp)).background(cs.surface)
                        .clickable { showLang.value = true }.padding(horizontal = 10.dp, vertical = 8.dp),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }

            // This spacer and the one at the bottom both have weight 1. Leftover height is split
            // equally between them, so the content block sits vertically centred, with at least 8
            // dp above and 16 dp below.
            Spacer(Modifier.weight(1f).heightIn(min = 8.dp))

            // Hero
            Box(
                Modifier
                    .padding(horizontal = 40.dp)
                    .widthIn(max = 1040.dp)
                    .fillMaxWidth()
                    .height(minOf(maxHeight * 0.46f, 460.dp))
                    .shadow(24.dp, RoundedCornerShape(30.dp), ambientColor = JointoPurple, spotColor = JointoPurple)
                    .clip(RoundedCornerShape(30.dp)),
            ) {
                // onb_hero görseli varsa onu, yoksa splash arka planını kullan;
                // görsel hafifçe yukarı-aşağı süzülür.
                val heroRes = if (Res.drawablePath("onb_hero") != null) "onb_hero" else "splash_bg"
                // Drawn 3% larger and moved up by 6 dp times float, so it moves between 0 and -6
                // dp. Crop fills the hero box, and the box's rounded clip hides whatever is drawn
                // past its edges.
                Image(
                    Res.image(heroRes), null,
                    Modifier.fillMaxSize().scale(1.03f).offset(y = (-6f * float).dp),
                    contentScale = ContentScale.Crop,
                )
                // The scrim stays transparent over the top half and darkens to 28% black at the
                // bottom, behind the badge row that follows.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.5f to Color.Transparent, 1.0f to Color.Black.copy(alpha = 0.28f))))
                Row(
                    Modifier.align(Alignment.BottomStart).padding(22.dp)
                        .clip(RoundedCornerShape(20.dp)).background(Color.White.copy(alpha = 0.92f))
                        .padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Karakter (52dp) + wordmark.
                    Image(Res.image("jointo_character"), null, Modifier.size(52.dp))
                    Spacer(Modifier.width(10.dp)); Wordmark(40.dp)
                }
            }

            Spacer(Modifier.height(30.dp))
            // Limited to one line at 46 sp with -2 sp letter spacing, so on narrow windows the
            // headline does not wrap.
            Text(tr("Çiz. Eklemle. Canlandır."), fontSize = 46.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-2).sp, maxLines = 1)

            Spacer(Modifier.height(24.dp))

            // Sayfa kartları yan yana, eşit genişlikte
            Row(
                Modifier.padding(horizontal = 40.dp).widthIn(max = 1040.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each card has weight 1 inside a row capped at 1040 dp with two 18 dp gaps. At
                // full width each card is (1040 - 36) / 3 ≈ 334.7 dp. After 24 dp of padding, the
                // 92 dp image and the 14 dp spacer, about 204.7 dp is left for the text.
                pages.forEach { pg ->
                    Row(
                        Modifier.weight(1f).shadow(10.dp, RoundedCornerShape(24.dp))
                            .clip(RoundedCornerShape(24.dp)).background(cs.surface).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(Res.image(pg.img), null, Modifier.size(92.dp).clip(RoundedCornerShape(18.dp)), contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(14.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(pg.title, fontWeight = FontWeight.ExtraBold, fontSize = 19.sp)
                            // Cut at four 16 sp lines with an ellipsis, so a long body takes at
                            // most about 64 sp of height.
                            Text(
                                pg.body,
                                color = cs.onSurfaceVariant,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                                maxLines = 4,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
            // onDone is passed straight through as the click handler, and the screen itself
            // records nothing about completion.
            GradientButton(tr("Jointo'ya başla"), Modifier.width(280.dp), icon = Icons.Default.autoAwesome, height = 54.dp, onClick = onDone)

            Spacer(Modifier.weight(1f).heightIn(min = 16.dp))
        }
    }
    // Composed only while showLang is true. The trailing lambda sets the flag back to false, which
    // drops the sheet on the next recomposition.
    if (showLang.value) LanguageSheet { showLang.value = false }
}
