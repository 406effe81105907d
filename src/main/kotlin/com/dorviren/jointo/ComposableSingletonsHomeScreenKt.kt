/*
 * Holds fixed-content composable lambdas for the home screen as mutable JVM fields on one object.
 * The tips card is an extension on LazyItemScope, so it can only be invoked inside a lazy list
 * item. The back icon and the two name labels need no scope. Every visible string passes through
 * tr, and the first two tips also pass through platformKeys, so the shown text follows whatever
 * those helpers return. The tips array is rebuilt on each composition of the card, then drawn as a
 * rounded, teal-tinted column.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.automirrored.filled.ArrowBackIos

// Ana ekranda kullanılan sabit içerikli lambda'lar.
internal object ComposableSingletonsHomeScreenKt {
    // Kısa ipuçları kartı
    @JvmField
    internal var tipsCard: @Composable LazyItemScope.() -> Unit = {
        val tips = arrayOf(
            platformKeys(tr("Ctrl + fare tekerleğiyle tuvali yakınlaştır; orta tuş ya da Boşluk + sürükle ile kaydır.")),
            platformKeys(tr("Ctrl+Z geri al, Ctrl+Y ileri al, Boşluk oynat/durdur, ← → kareler arasında gezin.")),
            tr("Soğan kabuğu açıkken önceki kare soluk mavi görünür."),
            tr("Editördeki Yardım düğmesi turu ve dersleri yeniden açar."),
            tr("Sahnelerini Filmlerim'de birleştir; geçiş, başlık kartı ve film müziği ekle."),
            tr("Proje menüsünden Proje dosyası olarak kaydet: arkadaşın kendi Jointo'sunda açar."),
            tr("Tümünü yedekle ile bütün projelerini tek dosyada sakla; İçe aktar ile geri yükle."),
            tr("Poz aracında Sabitle: ayağı yere sabitle, gövdeyi oynatınca bacak kendiliğinden bükülür."),
            tr("Kemik aracında bir kemiğe dokun, Açı sınırı ile dirseğin ters bükülmesini engelle."),
            tr("Dokunmatik ekranda Tablet modu: büyük düğmeler, iki parmakla yakınlaştırma ve ekran üstü geri/ileri."),
            tr("Kuklalarda Poz aracı: köke (mor nokta) yakın tutarsan tüm figür taşınır."),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(JointoTeal.copy(alpha = 0.10f))
                .padding(18.dp),
        ) {
            // The heading is the column's first child, so the 6.dp spacing also separates it from
            // the first tip.
            Text(tr("Kısa ipuçları"), fontWeight = FontWeight.ExtraBold)
            // Tips appear in array order. With the current eleven entries, the column holds twelve
            // Text children and eleven 6.dp gaps, 66.dp in total.
            for (tip in tips) {
                // The bullet is part of the string, so a long tip that wraps continues at the
                // column's left edge rather than under the text after the bullet. The 19.sp line
                // height gives the 13.sp text extra room between wrapped lines.
                Text(
                    text = "• $tip",
                    lineHeight = 19.sp,
                    fontSize = 13.sp,
                )
            }
        }
    }

    // Geri ok ikonu
    @JvmField
    internal var backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBackIos,
            contentDescription = tr("Geri"),
            modifier = Modifier.size(20.dp),
        )
    }

    // Proje adı etiketi
    @JvmField
    internal var projectNameLabel: @Composable () -> Unit = {
        Text(tr("Proje adı"))
    }

    // Film adı etiketi
    @JvmField
    internal var movieNameLabel: @Composable () -> Unit = {
        Text(tr("Film adı"))
    }
}
