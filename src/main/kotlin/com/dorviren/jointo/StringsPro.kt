/*
 * Lists the eight Turkish Pro-status texts in ProStatusKeys and maps each one, by its exact text,
 * to its English, German, French and Spanish form in ProEn, ProDe, ProFr and ProEs. Each map holds
 * exactly those eight keys, so checking a map against the list finds no gap. Three texts are
 * format templates with a %s slot or positional %1$s to %3$s slots. Each translation keeps the
 * same slots, so the same arguments fill the Turkish text and any translated one.
 */
package com.dorviren.jointo

// Pro durum metinleri: Türkçe anahtarlar ve her dil için çevirileri.
val ProStatusKeys = listOf(
    "yönetim",
    "mağaza aboneliği",
    "Pro'yu kullanmak için satın aldığın hesapla giriş yap.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s, bitiş tarihi: %3\$s.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s.",
    "Bu hesapta (%s) Pro görünmüyor. Telefonda satın aldıysan telefonda AYNI hesapla giriş yapıp 'Satın alımları geri yükle'ye dokun; birkaç saniye sonra burada tekrar kontrol et.",
    "Sunucuya ulaşılamadı; son bilinen durum:",
    "Pro durumunu kontrol et"
)

/**
 * The keys contain \$ so the stored text holds a literal %1$s; without the backslash, $s would be
 * read as a Kotlin string template. Example: formatting the two-slot English value with "x" and
 * "store subscription" gives "Pro is active on this account (x) — source: store subscription."
 */
val ProEn = mapOf(
    "yönetim" to "granted by Animora",
    "mağaza aboneliği" to "store subscription",
    "Pro'yu kullanmak için satın aldığın hesapla giriş yap." to
        "Sign in with the account you used to buy Pro to use it.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s, bitiş tarihi: %3\$s." to
        "Pro is active on this account (%1\$s) — source: %2\$s, expires: %3\$s.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s." to
        "Pro is active on this account (%1\$s) — source: %2\$s.",
    "Bu hesapta (%s) Pro görünmüyor. Telefonda satın aldıysan telefonda AYNI hesapla giriş yapıp 'Satın alımları geri yükle'ye dokun; birkaç saniye sonra burada tekrar kontrol et." to
        "Pro isn't showing on this account (%s). If you bought it on your phone, sign in there with the SAME account and tap 'Restore purchases'; then check again here in a few seconds.",
    "Sunucuya ulaşılamadı; son bilinen durum:" to
        "Couldn't reach the server; last known status:",
    "Pro durumunu kontrol et" to "Check Pro status"
)

/**
 * German uses an en dash and „…“ quotes where the key has an em dash and single quotes; only the %
 * slots have to match the key, not the punctuation.
 */
val ProDe = mapOf(
    "yönetim" to "von Animora freigeschaltet",
    "mağaza aboneliği" to "Store-Abo",
    "Pro'yu kullanmak için satın aldığın hesapla giriş yap." to
        "Melde dich mit dem Konto an, mit dem du Pro gekauft hast, um es zu nutzen.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s, bitiş tarihi: %3\$s." to
        "Pro ist für dieses Konto (%1\$s) aktiv – Quelle: %2\$s, gültig bis: %3\$s.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s." to
        "Pro ist für dieses Konto (%1\$s) aktiv – Quelle: %2\$s.",
    "Bu hesapta (%s) Pro görünmüyor. Telefonda satın aldıysan telefonda AYNI hesapla giriş yapıp 'Satın alımları geri yükle'ye dokun; birkaç saniye sonra burada tekrar kontrol et." to
        "Für dieses Konto (%s) ist kein Pro sichtbar. Wenn du es auf dem Handy gekauft hast, melde dich dort mit DEMSELBEN Konto an und tippe auf „Käufe wiederherstellen“; prüfe es hier nach ein paar Sekunden erneut.",
    "Sunucuya ulaşılamadı; son bilinen durum:" to
        "Server nicht erreichbar; zuletzt bekannter Status:",
    "Pro durumunu kontrol et" to "Pro-Status prüfen"
)

/**
 * French adds a space before colons and inside « ». A slot renumbered to one with no matching
 * argument makes formatting throw, while a dropped slot silently leaves an argument unused.
 */
val ProFr = mapOf(
    "yönetim" to "accordé par Animora",
    "mağaza aboneliği" to "abonnement store",
    "Pro'yu kullanmak için satın aldığın hesapla giriş yap." to
        "Connecte-toi avec le compte utilisé pour acheter Pro pour en profiter.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s, bitiş tarihi: %3\$s." to
        "Pro est actif sur ce compte (%1\$s) — source : %2\$s, fin : %3\$s.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s." to
        "Pro est actif sur ce compte (%1\$s) — source : %2\$s.",
    "Bu hesapta (%s) Pro görünmüyor. Telefonda satın aldıysan telefonda AYNI hesapla giriş yapıp 'Satın alımları geri yükle'ye dokun; birkaç saniye sonra burada tekrar kontrol et." to
        "Pro n'apparaît pas sur ce compte (%s). Si tu l'as acheté sur ton téléphone, connecte-toi avec le MÊME compte et touche « Restaurer les achats », puis vérifie à nouveau ici dans quelques secondes.",
    "Sunucuya ulaşılamadı; son bilinen durum:" to
        "Serveur injoignable ; dernier statut connu :",
    "Pro durumunu kontrol et" to "Vérifier le statut Pro"
)

/**
 * Positional slots would let a language reorder the arguments without changing the caller; Spanish
 * keeps the key's order of account, source, then expiry.
 */
val ProEs = mapOf(
    "yönetim" to "concedido por Animora",
    "mağaza aboneliği" to "suscripción de la tienda",
    "Pro'yu kullanmak için satın aldığın hesapla giriş yap." to
        "Inicia sesión con la cuenta con la que compraste Pro para usarlo.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s, bitiş tarihi: %3\$s." to
        "Pro está activo en esta cuenta (%1\$s) — origen: %2\$s, vence: %3\$s.",
    "Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s." to
        "Pro está activo en esta cuenta (%1\$s) — origen: %2\$s.",
    "Bu hesapta (%s) Pro görünmüyor. Telefonda satın aldıysan telefonda AYNI hesapla giriş yapıp 'Satın alımları geri yükle'ye dokun; birkaç saniye sonra burada tekrar kontrol et." to
        "Pro no aparece en esta cuenta (%s). Si lo compraste en el teléfono, inicia sesión allí con la MISMA cuenta y toca «Restaurar compras»; vuelve a comprobarlo aquí en unos segundos.",
    "Sunucuya ulaşılamadı; son bilinen durum:" to
        "No se pudo conectar con el servidor; último estado conocido:",
    "Pro durumunu kontrol et" to "Comprobar estado Pro"
)
