package com.dorviren.jointo

import java.math.BigInteger
import org.json.JSONObject

// Kurumsal kimlik: şirket bilgileri prefs'te. Boş profil de geçerlidir.
object BusinessProfile {
    const val KEY = "brand.company"

    // Read fresh on each call; falls back to an empty Party when nothing is
    // stored or the stored value cannot be parsed.
    fun company(): Party = runCatching {
        Prefs.of("jointo")
            .getString(Companies.key(KEY), null)
            ?.let { Party.fromJson(org.json.JSONObject(it)) }
    }.getOrNull() ?: Party()

    // Saving bumps the shared document revision.
    fun saveCompany(p: Party) {
        Prefs.of("jointo").put(Companies.key(KEY), p.toJson().toString())
        // Bumped after the write, so anything keyed on the revision reads the new company.
        DocStore.rev.intValue++
    }

    // --- Doğrulama (biçim denetimleri) ---

    // VKN (10 hane) ya da TCKN (11 hane) sağlama denetimi. Boş girdi geçerli
    // sayılır.
    fun taxIdOk(s: String): Boolean {
        val d = s.filter { !it.isWhitespace() }
        // Blank input passes, so an unset field never fails validation.
        if (d.isEmpty()) return true
        if (!d.all { it.isDigit() }) return false
        return when (d.length) {
            11 -> {
                val x = d.map { it - '0' }
                if (x[0] == 0) false
                else the11(x)
            }
            10 -> {
                val a = d.map { it - '0' }
                var s2 = 0
                for (i in 0..8) {
                    val tmp = (a[i] + 9 - i) % 10
                    // 2^(9-i)
                    val pow = when (9 - i) {
                        9 -> 512; 8 -> 256; 7 -> 128; 6 -> 64; 5 -> 32
                        4 -> 16; 3 -> 8; 2 -> 4; 1 -> 2; else -> 1
                    }
                    var v = tmp * pow % 9
                    // tmp!=0 ve v==0 ise 9 sayılır.
                    if (tmp != 0 && v == 0) v = 9
                    s2 += v
                }
                (10 - (s2 % 10)) % 10 == a[9]
            }
            else -> false
        }
    }

    // TCKN sağlama: 10. hane = (7*(tek konumlar toplamı) − çift konumlar toplamı)
    // mod 10 ; 11. hane = ilk 10 hanenin toplamı mod 10.
    private fun the11(x: List<Int>): Boolean {
        val odd = x[0] + x[2] + x[4] + x[6] + x[8]
        val even = x[1] + x[3] + x[5] + x[7]
        // Kotlin % keeps the sign, so 7*odd − even can go negative; adding 10 wraps it, e.g. −29 %
        // 10 = −9, then +10 gives 1.
        val d10 = ((odd * 7 - even) % 10 + 10) % 10
        val d11 = x.take(10).sum() % 10
        return d10 == x[9] && d11 == x[10]
    }

    // IBAN: uzunluk + mod-97. TR IBAN'ı 26 karakter olmalı.
    fun ibanOk(s: String): Boolean {
        val t = s.replace(" ", "").uppercase()
        if (t.isEmpty()) return true
        if (t.length !in 15..34) return false
        if (!t.all { it.isLetterOrDigit() }) return false
        if (t.startsWith("TR") && t.length != 26) return false
        // The first four characters move to the end and letters become 10–35 (A=10, Z=35); a valid
        // IBAN leaves remainder 1 mod 97.
        val re = t.drop(4) + t.take(4)
        // Up to 34 characters, with letters taking two digits, overflows Long, so BigInteger is
        // needed.
        val num = re.map { if (it.isDigit()) it.toString() else (it - 'A' + 10).toString() }.joinToString("")
        return java.math.BigInteger(num).mod(java.math.BigInteger.valueOf(97L)).toInt() == 1
    }

    // Okunur biçim: 4'lü gruplar.
    fun ibanPretty(s: String): String = s.replace(" ", "").uppercase().chunked(4).joinToString(" ")
}
