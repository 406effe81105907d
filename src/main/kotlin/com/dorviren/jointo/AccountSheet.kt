/*
 * Builds the account sheet. While no one is signed in, it shows a form that logs in, registers or
 * asks for a password reset. Once Cloud.user is set, it shows the profile with plan, sync status,
 * rename, password change, deletion and sign-out. Each server call runs through io inside a
 * coroutine from rememberCoroutineScope and yields an error text or null; a thrown exception
 * becomes text through msg. Results land in remembered state: error or info on the form, and one
 * shared info line on the profile.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Settings › Hesap: signed out, sign in, register or ask for a reset link ([AuthMode]); signed
 * in, the profile ([AccountProfile]). An account is optional: it backs up and syncs projects.
 */
@Composable
fun AccountSheet(onDismiss: () -> Unit) {
    // The check runs on every composition, so the form state below is only created while signed
    // out.
    if (Cloud.user != null) { AccountProfile(onDismiss); return }
    val cs = MaterialTheme.colorScheme
    val mode = remember { mutableStateOf(AuthMode.LOGIN) }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val submit = {
        val m = mode.value
        // The form's own checks come first; the server's answer follows as its message.
        error.value = when {
            m == AuthMode.REGISTER && name.value.isBlank() -> tr("Adını yaz.")
            !email.value.contains('@') -> tr("Geçerli bir e-posta adresi yaz.")
            m == AuthMode.LOGIN && pass.value.isEmpty() -> tr("Şifreni yaz.")
            m == AuthMode.REGISTER && pass.value.length < 8 -> tr("Şifre en az 8 karakter olmalı.")
            else -> null
        }
        if (error.value == null && !busy.value) {
            busy.value = true; info.value = null
            scope.launch {
                // The mode was read into m before launching, so switching modes during the request
                // does not change how its answer is handled.
                val e = io { accountAuthSubmitError(m, email, pass, name) }.getOrElse { msg(it) }
                busy.value = false
                // On success, a reset request only reports that a link was sent, while a login or
                // registration starts a cloud sync right away.
                if (e != null) error.value = e
                else if (m == AuthMode.FORGOT) info.value = tr("E-posta kayıtlıysa sıfırlama bağlantısı gönderildi. Gelen kutunu kontrol et.")
                else Cloud.syncNow()
            }
        }
    }
    val title = when (mode.value) {
        AuthMode.LOGIN -> tr("Giriş yap"); AuthMode.REGISTER -> tr("Hesap oluştur"); AuthMode.FORGOT -> tr("Şifremi unuttum")
    }
    JSheet(title, tr("Hesap isteğe bağlıdır: projelerini ve filmlerini buluta yedekler, cihazların arasında eşitler."), onDismiss) {
        // The name is cut to 60 characters as it is typed. The e-mail is trimmed on every change,
        // so it never holds spaces at either end.
        if (mode.value == AuthMode.REGISTER) MiniField(name.value, { name.value = it.take(60) }, Modifier.fillMaxWidth(), label = tr("Adın"))
        MiniField(email.value, { email.value = it.trim() }, Modifier.fillMaxWidth(), label = tr("E-posta"), onDone = submit)
        if (mode.value != AuthMode.FORGOT) MiniField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(), label = tr("Şifre"), onDone = submit, password = true)
        error.value?.let { Text(it, color = cs.error, fontSize = 13.sp) }
        info.value?.let { Text(it, color = cs.onSurfaceVariant, fontSize = 13.sp) }
        GradientButton(
            when { busy.value -> tr("Bekle…"); mode.value == AuthMode.FORGOT -> tr("Sıfırlama bağlantısı gönder"); else -> title },
            Modifier.fillMaxWidth(), enabled = !busy.value, onClick = submit,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching modes clears the error but keeps what was typed. Leaving the reset mode
            // also clears its sent-link notice.
            when (mode.value) {
                AuthMode.LOGIN -> {
                    TextButton({ mode.value = AuthMode.REGISTER; error.value = null }) { Text(tr("Hesabın yok mu? Hesap oluştur")) }
                    TextButton({ mode.value = AuthMode.FORGOT; error.value = null }) { Text(tr("Şifremi unuttum")) }
                }
                AuthMode.REGISTER -> TextButton({ mode.value = AuthMode.LOGIN; error.value = null }) { Text(tr("Zaten hesabın var mı? Giriş yap")) }
                AuthMode.FORGOT -> TextButton({ mode.value = AuthMode.LOGIN; error.value = null; info.value = null }) { Text(tr("Girişe dön")) }
            }
        }
        Text(tr("Devam ederek Gizlilik Politikası'nı kabul etmiş olursun."), color = cs.onSurfaceVariant, fontSize = 12.sp)
    }
}

/** The signed-in account: plan, cloud sync and storage, name, password change, deletion and sign-out. */
@Composable
private fun AccountProfile(onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Draws nothing if the user has gone, for example right after sign-out.
    val u = Cloud.user ?: return
    val scope = rememberCoroutineScope()
    // Keyed on the stored name, so the field resets whenever the account's name changes, such as
    // after a refresh or a save.
    val newName = remember(u.name) { mutableStateOf(u.name) }
    val cur = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val delPass = remember { mutableStateOf("") }
    val info = remember { mutableStateOf<String?>(null) }
    val askDelete = remember { mutableStateOf(false) }
    // Refreshes the account once through io when the profile first appears.
    androidx.compose.runtime.LaunchedEffect(Unit) { io { accountProfileRefresh() } }
    // When the name is blank the subtitle falls back to the e-mail, which then appears twice.
    JSheet(tr("Hesabım"), u.name.ifBlank { u.email } + " · " + u.email, onDismiss) {
        Text(if (u.proActive) "Jointo Pro" else tr("Ücretsiz plan"), fontWeight = FontWeight.Bold, fontSize = 14.sp)
        Text(Pro.statusText(u), color = cs.onSurfaceVariant, fontSize = 12.sp)
        SheetLabel(tr("Bulut eşitleme"))
        Text(tr("Projelerin ve filmlerin bu hesapla giriş yaptığın tüm cihazlarda eşitlenir. Bir cihazda silinen proje diğerlerinden de silinir."),
            color = cs.onSurfaceVariant, fontSize = 12.sp)
        Text(
            when {
                Cloud.syncing -> tr("Eşitleniyor…")
                // lastSync is taken as epoch milliseconds and is zero until a first sync. It is
                // printed as a short date and time in the app locale.
                Cloud.lastSync > 0 -> trf("Son eşitleme: %s", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, I18n.locale).format(Date(Cloud.lastSync)))
                else -> tr("Henüz eşitlenmedi")
            } + " · " + trf("%s / %s kullanılıyor", mb(u.storageUsed), mb(u.storageQuota)),
            fontSize = 12.sp,
        )
        Cloud.syncError?.let { Text(it, color = cs.error, fontSize = 12.sp) }
        TonalButton(tr("Eşitle")) { Cloud.syncNow() }
        // The profile name, sent through Cloud.rename; the other devices read it from /me.
        SheetLabel(tr("Adın"))
        MiniField(newName.value, { newName.value = it.take(60) }, Modifier.fillMaxWidth(), label = tr("Adın"))
        TonalButton(tr("Kaydet")) {
            // Only a blank name is stopped here. The trimmed name is sent, and a null answer means
            // it was saved.
            if (newName.value.isBlank()) info.value = tr("Adını yaz.")
            else scope.launch { info.value = io { Cloud.rename(newName.value.trim()) }.getOrElse { msg(it) } ?: tr("Kaydedildi") }
        }
        SheetLabel(tr("Şifreyi değiştir"))
        MiniField(cur.value, { cur.value = it }, Modifier.fillMaxWidth(), label = tr("Mevcut şifre"), password = true)
        MiniField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(), label = tr("Yeni şifre (en az 8 karakter)"), password = true)
        TonalButton(tr("Şifreyi değiştir")) {
            // Only the new password's length is checked locally. The fields are cleared only after
            // a successful change, so a failed attempt keeps them for correction.
            if (pass.value.length < 8) info.value = tr("Şifre en az 8 karakter olmalı.")
            else scope.launch {
                val e = io { accountProfileChangePasswordError(cur, pass) }.getOrElse { msg(it) }
                info.value = e ?: tr("Şifren değiştirildi. Diğer cihazlarda yeniden giriş yapman gerekecek.")
                if (e == null) { cur.value = ""; pass.value = "" }
            }
        }
        // One message line serves rename, password and deletion results, and the one that finished
        // last is shown.
        info.value?.let { Text(it, color = cs.onSurfaceVariant, fontSize = 12.sp) }
        SheetLabel(tr("Hesabı sil"))
        // Deletion takes two steps: the first button only reveals the warning and the password
        // field.
        if (askDelete.value) {
            Text(tr("Hesabın ve buluttaki tüm projelerin, filmlerin kalıcı olarak silinir. Bu cihazdaki projeler yerinde kalır. Bu işlem geri alınamaz."),
                color = cs.onSurfaceVariant, fontSize = 12.sp)
            MiniField(delPass.value, { delPass.value = it }, Modifier.fillMaxWidth(), label = tr("Şifren"), password = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TonalButton(tr("Vazgeç")) { askDelete.value = false }
                TonalButton(tr("Hesabımı kalıcı olarak sil")) {
                    scope.launch {
                        val e = io { accountProfileDeleteError(delPass) }.getOrElse { msg(it) }
                        // On success the sheet closes. An error goes to the shared info line above
                        // this section.
                        if (e == null) onDismiss() else info.value = e
                    }
                }
            }
        } else TonalButton(tr("Hesabı sil")) { askDelete.value = true }
        GradientButton(tr("Çıkış yap"), Modifier.fillMaxWidth()) { Cloud.logout(); onDismiss() }
    }
}

/** Bytes as megabytes with one decimal. */
private fun mb(b: Long): String = String.format(I18n.locale, "%.1f MB", b / 1048576.0)
