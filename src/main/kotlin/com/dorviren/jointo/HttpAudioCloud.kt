/*
 * Sends audio cloud requests over HttpURLConnection; api prefixes Cloud.apiBase and attaches the
 * bearer token, download fetches an absolute URL without one, and both get the status code with
 * the raw body bytes from call.
 */
package com.dorviren.jointo

import java.net.HttpURLConnection
import java.net.URL

/**
 * AudioCloudTransport'un HttpURLConnection ile gövdesi. Bearer yoksa ağa hiç
 * çıkılmaz; 401 gelirse merkezi çıkış (Cloud.unauthorized) burada da tetiklenir.
 */
object HttpAudioCloud : AudioCloudTransport {

    private fun call(url: String, method: String, bearer: String?): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 120_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", I18n.lang.code)
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
            }
            val code = c.responseCode
            // Statuses of 400 and up read errorStream; a null stream becomes an empty array.
            val body = (if (code >= 400) c.errorStream else c.inputStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            // Token-less downloads never trigger the central sign-out on 401.
            if (code == 401 && bearer != null) Cloud.unauthorized()
            code to body
        } finally { c.disconnect() }
    }

    override fun api(method: String, path: String): Pair<Int, ByteArray> {
        // Without a token it returns a local 401 with an empty JSON object, skipping the network.
        val token = Cloud.bearer ?: return 401 to "{}".toByteArray()
        return call(Cloud.apiBase + path, method, token)
    }

    override fun download(url: String): Pair<Int, ByteArray> = call(url, "GET", null)
}
