/*
 * Posts the token as a bearer credential to the logout endpoint, and any exception is swallowed.
 */
package com.dorviren.jointo

/** Best-effort: revoke the cloud token server-side. */
internal fun cloudLogout(t: String) { runCatching {
    val c = java.net.URL(Cloud.apiBase + "/auth/logout").openConnection() as java.net.HttpURLConnection
    c.requestMethod = "POST"; c.setRequestProperty("Accept", "application/json")
    // Reading responseCode makes the connection actually send the request; the code itself is
    // ignored.
    c.setRequestProperty("Authorization", "Bearer $t"); c.responseCode; c.disconnect()
} }
