package com.dorviren.jointo

/** Ses bulutu için taşıma arayüzü; her çağrı (durum kodu, gövde) döndürür. */
interface AudioCloudTransport {
    fun api(method: String, path: String): Pair<Int, ByteArray>
    /**
     * Takes a full URL, while api takes a method and path.
     */
    fun download(url: String): Pair<Int, ByteArray>
}
