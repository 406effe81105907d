/*
 * Self-checks for Pro status handling, run through a caller-supplied check callback that takes a
 * label and a body returning a summary string. A helper builds /me JSON payloads in either the
 * current or the legacy shape. The first check swaps Cloud's transport for a scripted one and
 * steps the session through state changes, asserting Pro.active, the user's source and expiry, and
 * the stale flag after each refresh. The second check parses three CloudUser values and verifies
 * the translation tables and status texts in every language. Both checks restore the shared global
 * state (transport, session, language) in finally blocks.
 */
package com.dorviren.jointo

import java.io.File
import java.io.IOException
import org.json.JSONObject

/** "Pro durumu" denetimleri. */
internal object ProSelfTest {

    /** /me yanıtını üretir. */
    private fun me(active: Boolean, granted: Boolean = false, source: String? = null, expires: String? = null,
                   legacy: Boolean = false) = JSONObject()
        .put("user", JSONObject()
            .put("id", 7).put("name", "Deneme Şükrü").put("email", "deneme@ornek.com")
            .put("storage_used", 10).put("storage_quota", 1_073_741_824L)
            .put("pro", active && !granted).put("pro_granted", granted)
            .put("pro_active", active)
            .put("pro_until", if (active && !granted) expires ?: JSONObject.NULL else JSONObject.NULL)
            .apply {
                // Legacy payloads leave out pro_source and pro_expires_at, so the parser must fall
                // back to pro_granted and pro_until; pro is true only when active and not granted,
                // so me(true, true) yields pro=false and pro_granted=true.
                if (!legacy) {
                    put("pro_source", source ?: JSONObject.NULL)
                    put("pro_expires_at", expires ?: JSONObject.NULL)
                }
            }
        ).toString()

    /**
     * Inside each body, the Boolean check calls resolve to the standard library's check, which
     * throws IllegalStateException with the given message; the body's returned string is the
     * summary.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {

        check("pro durumu: /me geçişleri (yok → var → ağ hatası → korunur → 401)") {
            // The transport lambda reads next on every request, so reassigning it between steps
            // scripts the response each refresh sees.
            var next: () -> Pair<Int, String> = { 200 to me(false) }
            // Each request is recorded as "method path", so later steps can prove that no request
            // was made.
            val calls = ArrayList<String>()
            Cloud.setTestTransport { m, p -> calls.add("$m $p"); next() }
            try {
                // Seeds a non-Pro session so the transitions start from a known state.
                Cloud.testSession("sahte-belirtec", JSONObject(me(false))
                    .getJSONObject("user"))
                check(!Pro.active) { "başlangıçta Pro açık" }
                // refreshUser returns null on success and a non-null error otherwise, as every
                // step below relies on.
                check(Cloud.refreshUser() == null) { "/me başarısız" }
                check(!Pro.active && Cloud.user?.proSource == null) { "Pro yokken açık göründü" }

                next = { 200 to me(true, source = "google", expires = "2026-11-16T10:00:00+00:00") }
                check(Cloud.refreshUser() == null) { "/me başarısız (2)" }
                check(Pro.active) { "Pro açılmadı" }
                check(Cloud.user?.proSource == "google" &&
                    Cloud.user?.proExpiresAt == "2026-11-16T10:00:00+00:00") {
                    "kaynak/bitiş okunmadı: ${Cloud.user?.proSource} ${Cloud.user?.proExpiresAt}" }
                check(!Cloud.proStale) { "başarılı yenilemede eski durum işareti" }

                // Ağ hatası: Pro korunur, eski durum işareti açılır.
                next = { throw IOException("bağlantı yok") }
                // A thrown IOException must surface as an error while keeping the previous Pro
                // state and source and raising proStale.
                val err = Cloud.refreshUser()
                check(err != null) { "ağ hatası bildirilmedi" }
                check(Pro.active && Cloud.user?.proSource == "google") { "ağ hatasında Pro kayboldu" }
                check(Cloud.proStale) { "ağ hatasında eski durum işareti yok" }

                // 500 da ağ hatası gibi ele alınır.
                next = { 500 to "{}" }
                // An HTTP 500 must behave like the network failure and keep Pro on.
                check(Cloud.refreshUser() != null && Pro.active) { "500'de Pro kayboldu" }

                // Eski sunucu (pro_source/pro_expires_at yok): yönetim → granted, abonelikte bitiş pro_until'den.
                next = { 200 to me(true, true, legacy = true) }
                // A legacy admin grant must map to source "granted" with no expiry.
                check(Cloud.refreshUser() == null && Pro.active &&
                    Cloud.user?.proSource == "granted" && Cloud.user?.proExpiresAt == null) {
                    "eski yanıtta yönetim Pro'su okunmadı" }
                // A legacy subscription must take its expiry from pro_until and leave the source
                // null.
                next = { 200 to me(true, expires = "2026-12-01T00:00:00+00:00", legacy = true) }
                check(Cloud.refreshUser() == null &&
                    Cloud.user?.proExpiresAt == "2026-12-01T00:00:00+00:00" &&
                    Cloud.user?.proSource == null) { "eski yanıtta pro_until okunmadı" }

                // Pro kapanır.
                next = { 200 to me(false) }
                check(Cloud.refreshUser() == null && !Pro.active) { "Pro kapanmadı" }
                // /me has just succeeded, so refreshPro is still inside its 60-second window.
                val before = calls.size
                // 60 sn dolmadan refreshPro() /me çağırmaz.
                Cloud.refreshPro()
                // The sleep gives any request that refreshPro starts time to reach the transport
                // before the count is compared.
                Thread.sleep(200)
                check(calls.size == before) {
                    "60 sn dolmadan /me çağrıldı" }
                // 401: oturum kapanır (Pro dahil), metin oturumsuz.
                next = { 401 to "{}" }
                Cloud.refreshUser()
                // A 401 must clear the user, Pro and the stale flag together.
                check(Cloud.user == null && !Pro.active && !Cloud.proStale) { "401'de oturum kapanmadı" }
                check(Pro.statusText(Cloud.user) == "Pro'yu kullanmak için satın aldığın hesapla giriş yap.") {
                    "oturumsuz metin hatalı" }

                // The result of this call is not asserted; it shows up only in the reported call
                // count.
                Cloud.refreshPro(true)
                Thread.sleep(200)
                "geçişler tamam, /me çağrısı: ${calls.size}"
            } finally {
                // Restores the real transport and clears the session even when a check throws, so
                // later checks see no scripted state.
                Cloud.setTestTransport(null)
                Cloud.testSession(null, null)
            }
        }

        check("pro durumu: metinler 5 dilde") {
            // The user with source apple must be shown as App Store in the active text.
            val active = CloudUser.from(JSONObject(me(true, source = "apple", expires = "2026-11-16T10:00:00Z"))
                .getJSONObject("user"))
            val granted = CloudUser.from(JSONObject(me(true, true, "granted"))
                .getJSONObject("user"))
            val none = CloudUser.from(JSONObject(me(false))
                .getJSONObject("user"))
            // TR is not in this map because the keys themselves are the Turkish texts; table[k] !=
            // k catches entries that were left untranslated.
            for ((lang, table) in mapOf(Lang.EN to ProEn, Lang.DE to ProDe,
                    Lang.FR to ProFr, Lang.ES to ProEs)) {
                for (k in ProStatusKeys) {
                    check(!table[k].isNullOrBlank() && table[k] != k) { "${lang.code}: çeviri yok: $k" }
                    // Counts both %s and positional %1$s; for example, "%1$s … %s" counts 2, and
                    // the translation must match that count.
                    check(Regex("%(\\d\\$)?s").findAll(table[k]!!).count() ==
                        Regex("%(\\d\\$)?s").findAll(k).count()) { "${lang.code}: yer tutucu sayısı farklı: $k" }
                }
            }
            val out = StringBuilder()
            try {
                for (lang in Lang.entries) {
                    I18n.set(lang)
                    val aktif = Pro.statusText(active)
                    val yonetim = Pro.statusText(granted)
                    val yok = Pro.statusText(none)
                    // The stale variant must be the normal active text with extra text placed in
                    // front of it.
                    val hata = Pro.statusText(active, true)
                    check(aktif.contains("deneme@ornek.com") && aktif.contains("App Store") &&
                        aktif.contains("2026")) { "${lang.code}: etkin metni eksik: $aktif" }
                    check(yonetim.contains(Pro.sourceLabel("granted")) && !yonetim.contains("2026")) {
                        "${lang.code}: yönetim metni hatalı: $yonetim" }
                    check(yok.contains("deneme@ornek.com")) { "${lang.code}: Pro yok metni e-postasız: $yok" }
                    check(hata.length > aktif.length && hata.endsWith(aktif)) {
                        "${lang.code}: ağ hatası metni hatalı: $hata" }
                    // The formatted expiry must keep the day of month, whatever locale is active.
                    check(Pro.expiryDate("2026-11-16T10:00:00Z")?.contains("16") == true) {
                        "${lang.code}: tarih biçimi hatalı" }
                    // Without a translation, the no-Pro text would equal key 5 formatted with the
                    // email.
                    if (lang != Lang.TR) check(yok != ProStatusKeys[5].format("deneme@ornek.com")) {
                        "${lang.code}: çevrilmedi" }
                    out.append(lang.code).append(' ')
                }
                // Malformed and null expiry inputs must both yield null.
                check(Pro.expiryDate("bozuk") == null && Pro.expiryDate(null) == null) { "bozuk tarih" }
            } finally {
                // Resets the language even when a check fails, so later code keeps TR.
                I18n.set(Lang.TR)
            }
            "diller: ${out.trim()}"
        }
    }
}
