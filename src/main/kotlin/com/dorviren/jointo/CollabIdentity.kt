/*
 * Keeps this device's collaboration identity (a saved random uid, a nickname and a color) in the
 * "collab" preferences, creates missing values on first read, and bundles them into a CollabMe.
 */
package com.dorviren.jointo

import java.security.SecureRandom

object CollabIdentity {
    private val prefs get() = Prefs.of("collab")
    // İlk kullanımda rastgele 16 karakterlik kimlik üretilip saklanır.
    val uid: String get() = prefs.getString("uid", null) ?: run {
        // 16 characters from 62 symbols give about 95 random bits.
        val r = SecureRandom(); val s = String(CharArray(16) {
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"[r.nextInt(62)]
        })
        prefs.put("uid", s); s
    }
    var nick: String
        get() = prefs.getString("nick", null) ?: Cloud.user?.name?.take(40) ?: ""
        set(v) { prefs.put("nick", v.trim().take(40)) }
    /**
     * A stored 0 counts as unset, so the first read picks a random palette color and saves it.
     */
    var color: Int
        get() = prefs.getInt("color", 0).takeIf { it != 0 } ?: PALETTE[SecureRandom().nextInt(PALETTE.size)]
            .also { prefs.put("color", it) }
        set(v) { prefs.put("color", v) }

    /**
     * These are ARGB longs because alpha FF overflows an Int literal, and toInt keeps the bits.
     */
    val PALETTE = listOf(
        0xFF7A5DF9, 0xFFFF5C8A, 0xFF1EB980, 0xFFFF9F1C, 0xFF2D9CDB,
        0xFFE63946, 0xFF9B5DE5, 0xFF00A6A6, 0xFFF15BB5, 0xFF6A994E
    ).map { it.toInt() }

    /**
     * A blank nickname falls back to the device name, which is then cut to 40 characters.
     */
    fun me(nickOverride: String? = null) = CollabMe(
        uid, (nickOverride ?: nick).ifBlank { PadAddress.getDeviceName() }.take(40), color
    )
}
