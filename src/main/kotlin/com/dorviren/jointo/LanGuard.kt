package com.dorviren.jointo

import java.security.MessageDigest

/**
 * LAN kod-eşleşme muhafızı. Kod karşılaştırması **sabit-zaman** yapılır.
 */
internal object LanGuard {
    /** Ağdan gelen `code` ile beklenen kod aynı mı — sabit-zaman; `null` hiçbir zaman eşleşmez. */
    fun codeMatches(given: String?, code: String): Boolean {
        if (given == null) return false
        val a = given.toByteArray(Charsets.UTF_8)
        val b = code.toByteArray(Charsets.UTF_8)
        // Different lengths give false; timing does not depend on where the bytes first differ.
        return MessageDigest.isEqual(a, b)
    }
}
