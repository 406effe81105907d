/*
 * Holds one cloud audio session's metadata, parsed from a server JSON object with lenient
 * defaults.
 */
package com.dorviren.jointo

import org.json.JSONObject

class CloudAudioSession(
    val id: String,
    val name: String,
    val device: String?,
    val bpm: Double,
    val sizeBytes: Long,
    val fileCount: Int,
    val createdAt: String,
    val updatedAt: String,
) {
    companion object {
        /**
         * Lowercases the id; device becomes null when absent, JSON null or blank; bpm defaults to
         * 120.0, other missing numbers to zero.
         */
        fun from(o: JSONObject): CloudAudioSession = CloudAudioSession(
            id = o.optString("id").lowercase(),
            name = o.optString("name"),
            device = if (o.isNull("device")) null else o.optString("device").ifBlank { null },
            bpm = o.optDouble("bpm", 120.0),
            sizeBytes = o.optLong("size_bytes"),
            fileCount = o.optInt("file_count"),
            createdAt = o.optString("created_at"),
            updatedAt = o.optString("updated_at"),
        )
    }
}
