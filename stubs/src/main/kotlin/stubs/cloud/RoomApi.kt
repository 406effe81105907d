// Stand-in for the program's cloud server: live collaboration rooms (a 6-digit code, tickets for
// the WebSocket relay in Relay.kt) and invitations to a room, sent to accounts by e-mail or to
// students of the host's classes, answered by the invitee and revoked by the host.
package stubs.cloud

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class RoomApi(private val stub: CloudStub) {
    private val db get() = stub.db

    fun register() {
        stub.route("POST", "/rooms") { c -> create(c) }
        stub.route("POST", "/rooms/{code}/join") { c -> join(c) }
        stub.route("DELETE", "/rooms/{code}") { c -> closeRoom(stub, hosted(c)); db.save(); Reply.ok() }
        stub.route("POST", "/rooms/{code}/invitations") { c -> invite(c) }
        stub.route("GET", "/rooms/{code}/invitations") { c -> roomInvitations(c) }
        stub.route("DELETE", "/invitations/{id}") { c -> revoke(c) }
        stub.route("GET", "/me/invitations") { c -> mine(c, "user", c.uid) }
        stub.route("GET", "/student/invitations") { c -> mine(c, "student", c.student.getLong("id")) }
        stub.route("POST", "/invitations/{id}/accept") { c -> answer(c, "user", c.uid, true) }
        stub.route("POST", "/invitations/{id}/decline") { c -> answer(c, "user", c.uid, false) }
        stub.route("POST", "/student/invitations/{id}/accept") { c -> answer(c, "student", c.student.getLong("id"), true) }
        stub.route("POST", "/student/invitations/{id}/decline") { c -> answer(c, "student", c.student.getLong("id"), false) }
    }

    private fun live(r: JSONObject) = !r.optBoolean("closed") && Instant.parse(r.optString("expires_at")).isAfter(Instant.now())

    private fun room(code: String): JSONObject = db.rooms[code]?.takeIf { live(it) } ?: throw ApiError(404, "room_not_found")

    private fun hosted(c: Call): JSONObject = room(c.p[0]).takeIf { it.optLong("host_id") == c.uid } ?: throw ApiError(404, "room_not_found")

    private fun roomJson(r: JSONObject) = JSONObject().put("code", r.optString("code")).put("title", r.optString("title"))
        .put("host_name", r.optString("host_name")).put("relay_url", stub.relay.url(r.optString("code")))
        .put("max_participants", MAX).put("expires_at", r.optString("expires_at"))

    /** A ticket lets one connection into the relay as [role]. */
    private fun ticket(r: JSONObject, role: String, peer: String, nick: String): Reply {
        val t = Db.randomToken()
        db.tickets[t] = JSONObject().put("code", r.optString("code")).put("peer_id", peer).put("role", role)
            .put("nickname", nick).put("expires", System.currentTimeMillis() + 24 * 3_600_000L)
        db.tickets.values.removeIf { it.optLong("expires") < System.currentTimeMillis() }
        db.save()
        return Reply.ok(JSONObject().put("room", roomJson(r)).put("role", role).put("peer_id", peer)
            .put("nickname", nick).put("ticket", t))
    }

    private fun create(c: Call): Reply {
        val u = c.user
        val code = generateSequence { Db.digits(6) }.first { db.rooms[it]?.let { r -> live(r) } != true }
        val nick = c.str("nickname", 40).ifEmpty { u.optString("name") }
        val r = JSONObject().put("code", code).put("host_id", c.uid).put("title", c.str("title", 120))
            .put("host_name", nick).put("created_at", Db.now())
            .put("expires_at", Instant.now().plus(12, ChronoUnit.HOURS).toString())
        db.rooms[code] = r
        return ticket(r, "host", "host", nick).let { Reply.created(JSONObject(String(it.body))) }
    }

    /** The host's own account gets the host ticket again; anyone else joins as a guest. */
    private fun join(c: Call): Reply {
        val r = room(c.p[0])
        val nick = c.str("nickname", 40)
        if (nick.isEmpty()) throw ApiError(422, "nickname_required", "nickname")
        if (c.userOrNull?.getLong("id") == r.optLong("host_id")) return ticket(r, "host", "host", nick)
        if (stub.relay.count(r.optString("code")) >= MAX) throw ApiError(409, "room_full")
        return ticket(r, "guest", "G" + Db.randomToken(6), nick)
    }

    private fun invJson(i: JSONObject): JSONObject {
        val r = db.rooms[i.optString("room_code")]
        val expired = r == null || !live(r)
        return JSONObject().put("id", i.getLong("id")).put("kind", i.optString("kind"))
            .put("status", if (expired && i.optString("status") == "pending") "expired" else i.optString("status"))
            .put("name", i.optString("name")).put("created_at", i.optString("created_at"))
            .put("room", r?.let { JSONObject().put("code", it.optString("code")).put("title", it.optString("title"))
                .put("host_name", it.optString("host_name")).put("expires_at", it.optString("expires_at")) } ?: JSONObject.NULL)
    }

    private fun invite(c: Call): Reply {
        val r = hosted(c)
        val students = c.json.optJSONArray("students") ?: JSONArray()
        val emails = c.json.optJSONArray("emails") ?: JSONArray()
        if (students.length() == 0 && emails.length() == 0) throw ApiError(422, "invitees_required", "invitees")
        val me = c.user
        val mine = ClassApi.studentsOf(db, c.uid)
        val made = JSONArray(); val failed = JSONArray()
        fun add(kind: String, target: Long, name: String) {
            val i = db.invitations.values.firstOrNull { it.optString("room_code") == r.optString("code") &&
                it.optString("kind") == kind && it.optLong("target") == target && it.optString("status") == "pending" }
                ?: JSONObject().put("id", db.nextId()).put("room_code", r.optString("code")).put("kind", kind)
                    .put("target", target).put("name", name).put("status", "pending").put("created_at", Db.now())
                    .also { db.invitations[it.getLong("id").toString()] = it }
            made.put(invJson(i))
        }
        for (k in 0 until students.length()) {
            val sid = students.optLong(k)
            val s = mine.firstOrNull { it.getLong("id") == sid }
            if (s == null) failed.put(students.opt(k).toString()) else add("student", sid, s.optString("nickname"))
        }
        for (k in 0 until emails.length()) {
            val e = emails.optString(k).trim().lowercase()
            val u = db.users.values.firstOrNull { it.optString("email") == e }
            if (u == null || e == me.optString("email")) failed.put(emails.optString(k)) else add("user", u.getLong("id"), u.optString("name"))
        }
        if (made.length() == 0) {
            val self = emails.length() == 1 && students.length() == 0 && emails.optString(0).trim().lowercase() == me.optString("email")
            throw ApiError(422, if (self) "cannot_invite_self" else "student_not_found", "invitees")
        }
        db.save()
        return Reply.created(JSONObject().put("data", made).put("failed", failed))
    }

    private fun roomInvitations(c: Call): Reply {
        val r = hosted(c)
        val list = db.invitations.values.filter { it.optString("room_code") == r.optString("code") }.sortedBy { it.getLong("id") }
        return Reply.ok(JSONObject().put("data", JSONArray(list.map { invJson(it) })))
    }

    private fun revoke(c: Call): Reply {
        val i = db.invitations[c.id().toString()] ?: throw ApiError(404, "invitation_not_found")
        if (db.rooms[i.optString("room_code")]?.optLong("host_id") != c.uid) throw ApiError(404, "invitation_not_found")
        db.invitations.remove(i.getLong("id").toString())
        db.save()
        return Reply.ok()
    }

    /** Pending invitations of a live room addressed to this account or student. */
    private fun mine(c: Call, kind: String, who: Long): Reply {
        val list = db.invitations.values.filter { it.optString("kind") == kind && it.optLong("target") == who &&
            it.optString("status") == "pending" && db.rooms[it.optString("room_code")]?.let { r -> live(r) } == true }
        return Reply.ok(JSONObject().put("data", JSONArray(list.sortedByDescending { it.getLong("id") }.map { invJson(it) })))
    }

    private fun answer(c: Call, kind: String, who: Long, accept: Boolean): Reply {
        val i = db.invitations[c.id().toString()]?.takeIf { it.optString("kind") == kind && it.optLong("target") == who }
            ?: throw ApiError(404, "invitation_not_found")
        val r = db.rooms[i.optString("room_code")]
        if (r == null || !live(r) || i.optString("status") != "pending") throw ApiError(410, "invitation_expired")
        i.put("status", if (accept) "accepted" else "declined").put("answered_at", Db.now())
        db.save()
        return Reply.ok(JSONObject().put("invitation", invJson(i)))
    }

    companion object {
        const val MAX = 40

        /** Ends the room: the relay drops its connections and its tickets stop working. */
        fun closeRoom(stub: CloudStub, r: JSONObject) {
            r.put("closed", true)
            val code = r.optString("code")
            stub.db.tickets.values.removeIf { it.optString("code") == code }
            stub.relay.closeRoom(code)
        }
    }
}
