/*
 * Builds a pad link that carries IPv4 hosts, port, key and device name, and renders links as QR
 * images. The companion helpers supply those fields and share no state.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

class PadAddress(val hosts: List<String>, val port: Int, val key: String, val name: String) {
    val url: String get() =
        "jointo://pad?v=1&h=${hosts.joinToString(",")}&p=$port&k=${urlEncode(key)}&n=${urlEncode(name)}"

    /**
     * URLEncoder does form encoding, which turns a space into "+"; swapping that for %20 gives
     * plain percent-encoding. A literal "+" is already %2B, so it is left alone.
     */
    private fun urlEncode(s: String): String =
        java.net.URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    companion object {
        private val VIRTUAL = listOf("virtualbox", "vbox", "vmware", "hyper-v", "vethernet",
            "docker", "wsl", "loopback", "bridge", "utun", "awdl", "llw", "vpn", "tap", "tun")

        fun localIPv4(): List<String> {
            val out = mutableListOf<Pair<Int, String>>()
            // A failure while listing interfaces is swallowed, so the result may be partial or
            // empty.
            runCatching {
                for (ni in java.net.NetworkInterface.getNetworkInterfaces()) {
                    if (!ni.isUp || ni.isLoopback || ni.isVirtual) continue
                    val name = (ni.name + " " + (ni.displayName ?: "")).lowercase()
                    if (VIRTUAL.any { name.contains(it) }) continue
                    for (a in ni.inetAddresses) {
                        if (a is java.net.Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) {
                            // Wireless-looking interfaces rank 0, wired ones 1 and the rest 2, so
                            // "wlan0" sorts before "eth0".
                            val rank = when {
                                "wi-fi" in name || "wireless" in name || "wlan" in name || ni.name.startsWith("en") || ni.name.startsWith("wl") -> 0
                                "ethernet" in name || ni.name.startsWith("eth") -> 1
                                else -> 2
                            }
                            out += rank to a.hostAddress
                        }
                    }
                }
            }
            // sortedBy is stable, so equal ranks keep discovery order, and distinct drops repeated
            // addresses.
            return out.sortedBy { it.first }.map { it.second }.distinct()
        }

        // The name comes from COMPUTERNAME, then from the host name without ".local" and with
        // dashes turned into spaces, then from the translated fallback.
        fun getDeviceName(): String =
            System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
                ?: runCatching { java.net.InetAddress.getLocalHost().hostName
                    .removeSuffix(".local").replace('-', ' ') }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: tr("Bilgisayar")

        fun randomKey(): String {
            val a = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
            val r = java.security.SecureRandom()
            // Twelve symbols are drawn by SecureRandom from a 57-character alphabet.
            return String(CharArray(12) { a[r.nextInt(a.length)] })
        }

        /** Verilen metnin QR görüntüsünü (yoksa null). */
        fun qr(text: String, scale: Int = 12): ImageBitmap? = QrCode.image(text, scale)
    }
}
