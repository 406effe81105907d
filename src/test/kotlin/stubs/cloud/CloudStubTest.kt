/*
 * Drives a CloudStub in a temporary folder over HTTP; call sends an optional JSON body and header
 * name/value pairs and returns the status with the parsed reply, or an empty object for a blank
 * body. The one test runs in order, later steps using the tokens and class of earlier ones, and
 * stops the stub in finally.
 */
package stubs.cloud

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Over HTTP only: an account registers, signs in, is unpaid, makes a class; a student joins it. */
class CloudStubTest {
    private val http = HttpClient.newHttpClient()

    private fun call(base: String, method: String, path: String, body: JSONObject?, vararg headers: String): Pair<Int, JSONObject> {
        val b = HttpRequest.newBuilder(URI(base + path)).header("Accept", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
        if (body != null) b.header("Content-Type", "application/json; charset=utf-8")
        if (headers.isNotEmpty()) b.headers(*headers)
        val r = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        return r.statusCode() to (r.body().takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject())
    }

    @Test
    fun registerLoginUnpaidClassJoin() {
        val stub = CloudStub(0, Files.createTempDirectory("stub").toFile()).start()
        try {
            val base = "http://127.0.0.1:${stub.port}/api/v1"
            val (rc, reg) = call(base, "POST", "/auth/register", JSONObject().put("name", "Ayşe").put("email", "ayse@okul.test").put("password", "gizli-sifre"))
            assertEquals(201, rc)
            assertEquals(422, call(base, "POST", "/auth/register", JSONObject().put("name", "X").put("email", "ayse@okul.test").put("password", "gizli-sifre")).first)
            assertEquals(401, call(base, "POST", "/auth/login", JSONObject().put("email", "ayse@okul.test").put("password", "yanlis-sifre")).first)
            val (lc, login) = call(base, "POST", "/auth/login", JSONObject().put("email", "ayse@okul.test").put("password", "gizli-sifre"))
            assertEquals(200, lc)
            val token = login.getString("token")
            assertTrue(token != reg.getString("token"))
            val auth = arrayOf("Authorization", "Bearer $token")

            val me = call(base, "GET", "/me", null, *auth).second.getJSONObject("user")
            assertEquals("Ayşe", me.getString("name"))
            assertFalse(me.getBoolean("pro_active"))
            assertFalse(me.getBoolean("pro_granted"))
            assertEquals(1_073_741_824L, me.getLong("storage_quota"))
            assertEquals(401, call(base, "GET", "/me", null).first)

            val (cc, made) = call(base, "POST", "/classes", JSONObject().put("name", "5-A"), *auth)
            assertEquals(201, cc)
            val cls = made.getJSONObject("class")
            val (jc, joined) = call(base, "POST", "/classes/join", JSONObject().put("code", cls.getString("code").lowercase()).put("nickname", "Elif"))
            assertEquals(201, jc)
            assertEquals(cls.getLong("id"), joined.getJSONObject("class").getLong("id"))
            val st = call(base, "GET", "/student/class", null, "X-Student-Token", joined.getString("student_token"))
            assertEquals(200, st.first)
            assertEquals("5-A", st.second.getJSONObject("class").getString("name"))
            val detail = call(base, "GET", "/classes/${cls.getLong("id")}", null, *auth).second.getJSONObject("class")
            assertEquals("Elif", detail.getJSONArray("students").getJSONObject(0).getString("nickname"))

            stub.setProForTest("ayse@okul.test")
            assertTrue(call(base, "GET", "/me", null, *auth).second.getJSONObject("user").getBoolean("pro_active"))
        } finally { stub.stop() }
    }
}
