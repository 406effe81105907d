/*
 * Turns a server JSON user object into an immutable account snapshot with storage figures and
 * derived Pro fields.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Oturum açmış kullanıcı + depolama kotası + Pro durumu. */
class CloudUser(
    val id: Long,
    val name: String,
    val email: String,
    val storageUsed: Long,
    val storageQuota: Long,
    val proGranted: Boolean = false,
    val proActive: Boolean = false,
    val avatar: String? = null,
    val proSource: String? = null,
    val proExpiresAt: String? = null,
) {
    /**
     * Copies the user, replacing only storage used and quota.
     */
    fun withStorage(used: Long, quota: Long) =
        CloudUser(id, name, email, used, quota, proGranted, proActive, avatar, proSource, proExpiresAt)

    companion object {
        // Treats a missing key, a JSON null or a blank string alike as null.
        private fun str(json: JSONObject, key: String): String? =
            if (!json.has(key) || json.isNull(key)) null else json.optString(key).ifBlank { null }

        fun from(o: JSONObject): CloudUser {
            val proGranted = o.optBoolean("pro_granted")
            // An absent pro_active inherits pro_granted, so a granted user counts as active.
            val proActive = o.optBoolean("pro_active", proGranted)
            // Source is kept only while active; granted users lacking pro_source get granted.
            val effectiveSource = if (proActive) str(o, "pro_source")
                ?: if (proGranted) "granted" else null
            else null
            // Only active users get an expiry: pro_expires_at wins when present, granted users
            // otherwise never expire, the rest use pro_until.
            val effectiveExpires = when {
                !proActive -> null
                o.has("pro_expires_at") -> str(o, "pro_expires_at")
                proGranted -> null
                else -> str(o, "pro_until")
            }
            return CloudUser(
            id = o.optLong("id"),
            name = o.optString("name"),
            email = o.optString("email"),
            storageUsed = o.optLong("storage_used"),
            storageQuota = o.optLong("storage_quota", 1073741824L),
            proGranted = proGranted,
            proActive = proActive,
            avatar = str(o, "avatar"),
            proSource = effectiveSource,
            proExpiresAt = effectiveExpires,
        )
        }
    }
}
