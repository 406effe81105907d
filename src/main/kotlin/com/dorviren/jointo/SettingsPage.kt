/*
 * Builds the scrollable settings screen as one column of rows and white rounded cards. Each row's
 * subtitle is read at composition from shared app objects such as Cloud, I18n, Pro, BrandKit and
 * AppDirs. Taps go to the matching HomeActions callback, or straight to navigation or the shell.
 * The only local state is the title-bar switch, which writes its choice to Prefs as soon as it
 * changes.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Folder
import com.dorviren.jointo.icons.filled.Language
import com.dorviren.jointo.icons.filled.MonitorHeart
import com.dorviren.jointo.icons.filled.Tune
import com.dorviren.jointo.icons.filled.WorkspacePremium

/**
 * The same 24dp inset is applied on every side of the page.
 */
private val PagePad: PaddingValues = PaddingValues(24.dp)

@Composable
fun SettingsPage(acts: HomeActions) = Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePad).widthIn(max = 680.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    PageHead(tr("Ayarlar"), null)
    val user = Cloud.user
    // A signed-in user shows their name, or their email when the name is blank. If that email is
    // also null, the row falls back to the sign-in label, just as it does with no user.
    SettingsRow(Icons.Default.Person, tr("Hesap"), if (user != null) (user.name.ifBlank { user.email } ?: tr("Giriş yap")) else tr("Giriş yap"), acts.account)
    SettingsRow(Icons.Default.Language, tr("Dil"), "${I18n.lang.flag} ${I18n.lang.label}", acts.language)
    SettingsRow(Icons.Default.Tune, tr("Jointo'yu ne için kullanıyorsun?"), personaSummary(), acts.persona)
    SettingsRow(Icons.Default.WorkspacePremium, "Jointo Pro", if (Pro.active) tr("Etkin") else tr("Pro'ya geç"), acts.pro)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp)).padding(16.dp)) { ProStatusCheck(Modifier.fillMaxWidth()) }
    // The subtitle fills the %d in the format with the kit's color count, so three colors give
    // "3". A tap navigates to the BRAND screen instead of calling an acts callback.
    SettingsRow(Icons.Default.MonitorHeart, tr("Marka kiti"), trf("%d renk", BrandKit.kit.colors.size)) { acts.go(HomeNav.BRAND) }
    // The full absolute output path is shown, and a tap opens that folder through Shell.
    SettingsRow(Icons.Default.Folder, tr("Dışa aktarma klasörü"), AppDirs.output.absolutePath) { Shell.reveal(AppDirs.output) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp)).padding(16.dp),
    ) { InputModeRow() }
    McpSettingsCard()
    CompanySettingsRow()
    // Sistem başlık çubuğu seçeneği yalnızca macOS dışında gösterilir.
    if (!AppDirs.isMac) {
        // The initial value is read from Prefs once and then kept by remember. Only a stored "1"
        // means on, so a missing key starts the switch off.
        var native by remember { mutableStateOf(Prefs.of("jointo").getString("ui.nativeTitleBar", null) == "1") }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
                .border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(tr("Sistem başlık çubuğunu kullan"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(tr("Windows'un kendi pencere çerçevesi; sekmeler altında kalır. Jointo yeniden açılınca geçerli olur."), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                // The choice is saved as "1" or "0" before the local state changes. The row's text
                // says it takes effect only after a restart.
                Switch(native, { v -> Prefs.of("jointo").put("ui.nativeTitleBar", if (v) "1" else "0"); native = v })
            }
        }
    }
    UpdateSettingsCard()
    // The version comes from the jointo.version system property and shows "dev" when it is unset.
    Text("Jointo ${System.getProperty("jointo.version") ?: "dev"} · ${Shell.device()}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    PoweredBy()
}
