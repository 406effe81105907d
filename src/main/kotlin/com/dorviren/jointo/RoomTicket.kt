/*
 * Holds the fields of a room-join reply and builds the relay connection address from them. from
 * reads room fields from the nested room object and role, peer id, nickname and ticket from the
 * top level; a missing room object or ticket throws, while other fields fall back to org.json
 * defaults.
 */
package com.dorviren.jointo

import java.net.URLEncoder

import kotlin.text.Charsets

import org.json.JSONObject

/** Oda katılım yanıtından (room nesnesi, rol, eş kimliği, takma ad, bilet) üretilen bilet. */
class RoomTicket(code: String, title: String, hostName: String, relayUrl: String, maxParticipants: Int, role: String,
    peerId: String, nickname: String, ticket: String) {
    val code = code
    val title = title
    val hostName = hostName
    val relayUrl = relayUrl
    val maxParticipants = maxParticipants
    val role = role
    val peerId = peerId
    val nickname = nickname
    val ticket = ticket

    /** Bağlantı adresi: relay_url + ticket sorgu parametresi. */
    val url: String get() {
        // A relay URL that already has a query gets the ticket appended with "&", otherwise with
        // "?".
        val sep = if (relayUrl.contains('?')) "&" else "?"
        // Encoding keeps characters such as "&" or "=" in the ticket from splitting the query.
        return "$relayUrl${sep}ticket=${URLEncoder.encode(ticket, Charsets.UTF_8)}"
    }

    companion object {
        fun from(o: JSONObject): RoomTicket {
            val r = o.getJSONObject("room")
            return RoomTicket(
                code = r.optString("code"),
                title = r.optString("title"),
                hostName = r.optString("host_name"),
                relayUrl = r.optString("relay_url"),
                maxParticipants = r.optInt("max_participants", 40),
                role = o.optString("role"),
                peerId = o.optString("peer_id"),
                nickname = o.optString("nickname"),
                ticket = o.getString("ticket")
            )
        }
    }
}
