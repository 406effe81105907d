// Stand-in for the program's cloud server: one request (path parameters, JSON or multipart body,
// the caller's account or student identity) and the reply types and error envelope it answers with.
package stubs.cloud

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** A request being handled. Path parameters are in [p]. */
class Call(
    val stub: CloudStub,
    val ex: HttpExchange,
    val method: String,
    val path: String,
    val p: List<String>,
    val body: ByteArray,
) {
    val db get() = stub.db

    /** The URL the caller reached the API with, e.g. http://127.0.0.1:8787/api/v1. */
    val base: String get() = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${stub.port}") + CloudStub.PREFIX

    fun id(i: Int = 0): Long = p[i].toLongOrNull() ?: throw ApiError(404, "not_found")

    val json: JSONObject by lazy {
        if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
    }

    val form: Multipart by lazy {
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (!ct.startsWith("multipart/form-data")) throw ApiError(422, "multipart_required", "body")
        Multipart.parse(ct, body)
    }

    /** The bearer token sent, if any. */
    val token: String? get() = ex.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    /** The signed-in account, or null when no valid token came. */
    val userOrNull: JSONObject? by lazy {
        token?.let { db.tokens[it] }?.let { db.users[it.optLong("user_id").toString()] }
    }

    /** The signed-in account; 401 otherwise. */
    val user: JSONObject get() = userOrNull ?: throw ApiError(401, "Unauthenticated.")

    val uid: Long get() = user.getLong("id")

    /** The student enrollment named by X-Student-Token; 401 otherwise. */
    val student: JSONObject by lazy {
        val t = ex.requestHeaders.getFirst("X-Student-Token") ?: throw ApiError(401, "student_unauthenticated")
        val s = db.students.values.firstOrNull { it.optString("token") == t }
            ?: throw ApiError(401, "student_unauthenticated")
        s.put("last_seen_at", Db.now())
        s
    }

    fun str(key: String, max: Int = 10_000): String = json.optString(key, "").trim().take(max)
}

/** An answer: JSON, raw bytes or a file on disk. */
class Reply(val status: Int, val body: ByteArray, val type: String, val file: File? = null,
            val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, o: JSONObject) = Reply(status, o.toString().toByteArray(), "application/json; charset=utf-8")
        fun ok(o: JSONObject = JSONObject().put("ok", true)) = json(200, o)
        fun created(o: JSONObject) = json(201, o)
        fun bytes(b: ByteArray, type: String = "application/octet-stream") = Reply(200, b, type)
        fun file(f: File, type: String = "application/octet-stream") = Reply(200, ByteArray(0), type, f)
        fun html(s: String) = Reply(200, s.toByteArray(), "text/html; charset=utf-8")
        fun redirect(to: String) = Reply(303, ByteArray(0), "text/plain", headers = mapOf("Location" to to))

        /** The error envelope both client classes read: errors.<field>[0], then code, then message. */
        fun error(e: ApiError): Reply {
            val o = JSONObject().put("message", e.code).put("code", e.code)
            if (e.status == 422) o.put("errors", JSONObject().put(e.field ?: "error", JSONArray().put(e.code)))
            return json(e.status, o)
        }
    }
}
