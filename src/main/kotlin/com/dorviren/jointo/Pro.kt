/*
 * Reads the signed-in account's Pro state from Cloud.user and builds the localized texts shown for
 * it. statusText uses sourceLabel and expiryDate to pick one of three messages: signed out, active
 * or not active. It can also add a prefix saying the server was unreachable.
 */
package com.dorviren.jointo

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

// Giriş yapmış hesabın Pro durumu ve bunun kullanıcıya gösterilen metinleri.
object Pro {
    /**
     * This is false when no user is signed in.
     */
    val active get() = Cloud.user?.proActive ?: false

    /**
     * A null or unrecognised source gets the generic store-subscription label.
     */
    fun sourceLabel(source: String?): String = when (source) {
        "google" -> "Google Play"
        "apple" -> "App Store"
        "granted" -> tr("yönetim")
        else -> tr("mağaza aboneliği")
    }

    // Ham ISO zaman damgasını seçili dile uygun bir tarih biçimine dönüştürür;
    // çözümlenemezse null döner.
    fun expiryDate(iso: String?): String? {
        if (iso.isNullOrBlank()) return null
        // Three parsers are tried in order: a timestamp with an offset, a UTC instant, then the
        // first ten characters as a plain date.
        val date = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
            ?: runCatching { Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
            ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()
            ?: return null
        // The when must cover every Lang value, so adding a language needs a branch here.
        return when (I18n.lang) {
            Lang.TR, Lang.DE -> "%02d.%02d.%04d".format(date.dayOfMonth, date.monthValue, date.year)
            Lang.FR, Lang.ES -> "%02d/%02d/%04d".format(date.dayOfMonth, date.monthValue, date.year)
            Lang.EN -> "%04d-%02d-%02d".format(date.year, date.monthValue, date.dayOfMonth)
        }
    }

    fun statusText(u: CloudUser?, unreachable: Boolean = false): String {
        if (u == null) return tr("Pro'yu kullanmak için satın aldığın hesapla giriş yap.")
        val base = if (u.proActive) {
            val src = sourceLabel(u.proSource)
            // A missing or unparseable expiry selects the message without an end date.
            val until = expiryDate(u.proExpiresAt)
            if (until != null) trf("Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s, bitiş tarihi: %3\$s.", u.email, src, until)
            else trf("Bu hesapta (%1\$s) Pro etkin — kaynağı: %2\$s.", u.email, src)
        } else trf("Bu hesapta (%s) Pro görünmüyor. Telefonda satın aldıysan telefonda AYNI hesapla giriş yapıp 'Satın alımları geri yükle'ye dokun; birkaç saniye sonra burada tekrar kontrol et.", u.email)
        return if (unreachable) tr("Sunucuya ulaşılamadı; son bilinen durum:") + " " + base else base
    }
}
