// Stand-in for the program's cloud server: accounts. Register, login, logout and forgot (a plain
// stand-in: salted SHA-256 password hashes, random bearer tokens, reset tokens written to the
// console), /me with name, password, avatar, settings and account deletion, and the shared TTS
// pronunciation dictionary. /me always reports the stored Pro grant, which only
// CloudStub.setProForTest can set.
package stubs.cloud

import org.json.JSONArray
import org.json.JSONObject

class AccountApi(private val stub: CloudStub) {
    private val db get() = stub.db
    /** Failed logins per e-mail: (count, window start). */
    private val failures = HashMap<String, Pair<Int, Long>>()

    fun register() {
        stub.route("POST", "/auth/register") { c -> registerAccount(c) }
        stub.route("POST", "/auth/login") { c -> login(c) }
        stub.route("POST", "/auth/logout") { c -> c.token?.let { db.tokens.remove(it) }; db.save(); Reply.ok() }
        stub.route("POST", "/auth/forgot") { c -> forgot(c) }
        stub.route("POST", "/auth/reset") { c -> reset(c) }
        stub.route("GET", "/me") { c -> Reply.ok(JSONObject().put("user", userJson(db, c.user))) }
        stub.route("PATCH", "/me") { c -> rename(c) }
        stub.route("POST", "/me/password") { c -> password(c) }
        stub.route("DELETE", "/me") { c -> deleteAccount(c) }
        stub.route("GET", "/me/settings") { c -> settingsReply(c.user) }
        stub.route("PUT", "/me/settings") { c -> putSettings(c) }
        stub.route("GET", "/me/avatar") { c -> avatar(c) }
        stub.route("PUT", "/me/avatar") { c -> putAvatar(c) }
        stub.route("GET", "/tts/dictionary") { _ -> dictionary() }
        stub.route("POST", "/tts/corrections") { c -> correction(c) }
    }

    private fun email(c: Call) = c.str("email", 200).lowercase()

    private fun checkPassword(pw: String, field: String = "password") {
        if (pw.length < 8) throw ApiError(422, "The password must be at least 8 characters.", field)
    }

    private fun hash(salt: String, pw: String) = Db.sha256((salt + ":" + pw).toByteArray())

    private fun passwordOk(u: JSONObject, pw: String) = hash(u.optString("salt"), pw) == u.optString("hash")

    private fun session(u: JSONObject, device: String, status: Int): Reply {
        val tok = Db.randomToken()
        db.tokens[tok] = JSONObject().put("user_id", u.getLong("id")).put("device", device).put("created_at", Db.now())
        db.save()
        return Reply.json(status, JSONObject().put("token", tok).put("user", userJson(db, u)))
    }

    private fun registerAccount(c: Call): Reply {
        val name = c.str("name", 80)
        val email = email(c)
        val pw = c.json.optString("password")
        if (name.isEmpty()) throw ApiError(422, "The name field is required.", "name")
        if (!EMAIL.matches(email)) throw ApiError(422, "The email must be a valid email address.", "email")
        if (db.users.values.any { it.optString("email") == email }) throw ApiError(422, "email_taken", "email")
        checkPassword(pw)
        val id = db.nextId()
        val salt = Db.randomToken(16)
        val u = JSONObject().put("id", id).put("name", name).put("email", email).put("salt", salt)
            .put("hash", hash(salt, pw)).put("locale", c.str("locale", 10)).put("created_at", Db.now())
            .put("pro_granted", false).put("settings", JSONObject())
        db.users[id.toString()] = u
        return session(u, c.str("device", 120), 201)
    }

    private fun login(c: Call): Reply {
        val email = email(c)
        val now = System.currentTimeMillis()
        val f = failures[email]?.takeIf { now - it.second < 10 * 60_000 }
        if (f != null && f.first >= 10) throw ApiError(429, "too_many_attempts")
        val u = db.users.values.firstOrNull { it.optString("email") == email }
        if (u == null || !passwordOk(u, c.json.optString("password"))) {
            failures[email] = ((f?.first ?: 0) + 1) to (f?.second ?: now)
            throw ApiError(401, "invalid_credentials")
        }
        if (u.optBoolean("disabled")) throw ApiError(403, "account_disabled")
        failures.remove(email)
        return session(u, c.str("device", 120), 200)
    }

    /** Makes a reset token; with no mail server it is written to the console and resets.json. */
    private fun forgot(c: Call): Reply {
        val email = email(c)
        if (!EMAIL.matches(email)) throw ApiError(422, "The email must be a valid email address.", "email")
        // The same answer whether or not the account exists.
        if (db.users.values.any { it.optString("email") == email }) {
            val tok = Db.randomToken(16)
            db.resets[email] = JSONObject().put("token_hash", Db.sha256(tok.toByteArray()))
                .put("expires", System.currentTimeMillis() + 3_600_000L)
            db.save()
            println("stub: password reset for $email: POST ${CloudStub.PREFIX}/auth/reset {\"email\":\"$email\",\"token\":\"$tok\",\"password\":\"…\"}")
        }
        return Reply.ok()
    }

    private fun reset(c: Call): Reply {
        val email = email(c)
        val r = db.resets[email]
        if (r == null || r.optLong("expires") < System.currentTimeMillis() ||
            r.optString("token_hash") != Db.sha256(c.json.optString("token").toByteArray()))
            throw ApiError(422, "invalid_token", "token")
        val pw = c.json.optString("password"); checkPassword(pw)
        val u = db.users.values.first { it.optString("email") == email }
        setPassword(u, pw)
        db.resets.remove(email)
        db.tokens.entries.removeIf { it.value.optLong("user_id") == u.getLong("id") }
        db.save()
        return Reply.ok()
    }

    private fun setPassword(u: JSONObject, pw: String) {
        val salt = Db.randomToken(16)
        u.put("salt", salt).put("hash", hash(salt, pw))
    }

    private fun rename(c: Call): Reply {
        val u = c.user
        val name = c.str("name", 80)
        if (name.isEmpty()) throw ApiError(422, "The name field is required.", "name")
        u.put("name", name)
        db.save()
        return Reply.ok(JSONObject().put("user", userJson(db, u)))
    }

    private fun password(c: Call): Reply {
        val u = c.user
        if (!passwordOk(u, c.json.optString("current_password")))
            throw ApiError(422, "The current password is incorrect.", "current_password")
        val pw = c.json.optString("password"); checkPassword(pw)
        setPassword(u, pw)
        // Other devices are signed out; this one keeps its token.
        db.tokens.entries.removeIf { it.value.optLong("user_id") == u.getLong("id") && it.key != c.token }
        db.save()
        return Reply.ok()
    }

    private fun deleteAccount(c: Call): Reply {
        val u = c.user
        if (!passwordOk(u, c.json.optString("password"))) throw ApiError(422, "The password is incorrect.", "password")
        val uid = u.getLong("id")
        fun owned(o: JSONObject, k: String = "user_id") = o.optLong(k) == uid
        db.tokens.values.removeIf { owned(it) }
        db.items.values.removeIf { owned(it) }
        db.assets.values.removeIf { owned(it) }
        db.shares.values.removeIf { owned(it) }
        db.docShares.values.removeIf { owned(it, "sender_id") }
        db.audio.values.removeIf { owned(it) }
        db.tts.values.removeIf { owned(it) }
        db.rooms.values.filter { owned(it, "host_id") }.forEach { RoomApi.closeRoom(stub, it) }
        db.invitations.values.removeIf { it.optString("kind") == "user" && it.optLong("target") == uid }
        db.classes.values.filter { owned(it, "teacher_id") }.forEach { ClassApi.deleteClass(db, it) }
        db.users.remove(uid.toString())
        db.save(); db.gc()
        return Reply.ok()
    }

    private fun settingsReply(u: JSONObject) = Reply.ok(JSONObject()
        .put("settings", u.optJSONObject("settings") ?: JSONObject())
        .put("updated_at", u.opt("settings_at") ?: JSONObject.NULL))

    /** Each caller sends only its own keys, so the keys are merged into the stored object. */
    private fun putSettings(c: Call): Reply {
        val u = c.user
        val values = c.json.optJSONObject("settings") ?: throw ApiError(422, "The settings field is required.", "settings")
        val s = u.optJSONObject("settings") ?: JSONObject()
        for (k in values.keys()) s.put(k, values.get(k))
        if (s.toString().length > 2_000_000) throw ApiError(413, "too_large")
        u.put("settings", s).put("settings_at", Db.now())
        db.save()
        return settingsReply(u)
    }

    private fun avatar(c: Call): Reply {
        val h = c.user.optString("avatar").ifEmpty { null } ?: throw ApiError(404, "not_found")
        return Reply.file(db.blobFile(h), c.user.optString("avatar_type", "image/png"))
    }

    private fun putAvatar(c: Call): Reply {
        val u = c.user
        if (c.body.isEmpty()) { u.remove("avatar") } else {
            if (c.body.size > 5 * 1024 * 1024) throw ApiError(413, "too_large")
            u.put("avatar", db.putBlob(c.body))
                .put("avatar_type", c.ex.requestHeaders.getFirst("Content-Type") ?: "image/png")
        }
        db.save(); db.gc()
        return Reply.ok(JSONObject().put("user", userJson(db, u)))
    }

    /** For each word the reading most accounts suggested; a tie goes to the latest. */
    private fun dictionary(): Reply {
        val byWord = db.tts.values.groupBy { it.optString("word").lowercase() }
        val entries = JSONArray()
        for ((_, votes) in byWord.toSortedMap()) {
            val best = votes.groupBy { it.optString("say") }.maxWithOrNull(
                compareBy<Map.Entry<String, List<JSONObject>>> { it.value.size }
                    .thenBy { e -> e.value.maxOf { it.optString("at") } }) ?: continue
            entries.put(JSONObject().put("word", best.value.first().optString("word")).put("say", best.key)
                .put("votes", best.value.size))
        }
        return Reply.ok(JSONObject().put("entries", entries).put("updated_at", Db.now()))
    }

    private fun correction(c: Call): Reply {
        val uid = c.uid
        val word = c.str("word", 60); val say = c.str("say", 80)
        if (word.isEmpty()) throw ApiError(422, "The word field is required.", "word")
        if (say.isEmpty()) throw ApiError(422, "The say field is required.", "say")
        db.tts["$uid:${word.lowercase()}"] = JSONObject().put("user_id", uid).put("word", word).put("say", say).put("at", Db.now())
        db.save()
        return Reply.created(JSONObject().put("ok", true))
    }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /** Bytes the account holds: synced items and assets, shares, sent packages, phone
         *  sessions, avatar, and the starters and hand-ins of its classes. */
        fun storageUsed(db: Db, uid: Long): Long {
            var n = 0L
            db.items.values.filter { it.optLong("user_id") == uid && !it.optBoolean("deleted") }.forEach { n += it.optLong("size") }
            db.assets.values.filter { it.optLong("user_id") == uid }.forEach { n += it.optLong("size") }
            db.shares.values.filter { it.optLong("user_id") == uid }.forEach {
                n += it.optJSONObject("video")?.optLong("size") ?: 0; n += it.optJSONObject("thumb")?.optLong("size") ?: 0 }
            db.docShares.values.filter { it.optLong("sender_id") == uid }.forEach { n += it.optLong("size") }
            db.audio.values.filter { it.optLong("user_id") == uid }.forEach { n += it.optLong("size_bytes") }
            db.users[uid.toString()]?.optString("avatar")?.takeIf { it.isNotEmpty() }?.let { n += db.blobFile(it).length() }
            val classIds = db.classes.values.filter { it.optLong("teacher_id") == uid }.map { it.getLong("id") }.toSet()
            val asgIds = db.assignments.values.filter { it.optLong("class_id") in classIds }.onEach {
                n += it.optJSONObject("starter")?.optLong("size") ?: 0 }.map { it.getLong("id") }.toSet()
            db.submissions.values.filter { it.optLong("assignment_id") in asgIds }.forEach {
                n += it.optJSONObject("project")?.optLong("size") ?: 0; n += it.optJSONObject("preview")?.optLong("size") ?: 0 }
            return n
        }

        /** Throws storage_quota (413) when [extra] more bytes would pass the 1 GB quota. */
        fun checkQuota(db: Db, uid: Long, extra: Long, code: String = "storage_quota") {
            if (storageUsed(db, uid) + extra > CloudStub.QUOTA) throw ApiError(413, code)
        }

        fun proActive(u: JSONObject) = u.optBoolean("pro_granted")

        /** The account as /me and sign-in answer it. */
        fun userJson(db: Db, u: JSONObject): JSONObject {
            val pro = proActive(u)
            return JSONObject().put("id", u.getLong("id")).put("name", u.optString("name"))
                .put("email", u.optString("email"))
                .put("storage_used", storageUsed(db, u.getLong("id"))).put("storage_quota", CloudStub.QUOTA)
                .put("pro_granted", pro).put("pro_active", pro)
                .put("pro_source", if (pro) "granted" else JSONObject.NULL)
                .put("pro_expires_at", JSONObject.NULL)
                .put("avatar", u.optString("avatar").ifEmpty { null } ?: JSONObject.NULL)
                .put("created_at", u.optString("created_at"))
        }
    }
}
