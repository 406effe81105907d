/*
 * Wraps a JSON-over-HTTP server for live rooms, invitations, document shares, teacher and student
 * classes, video shares and raw downloads. Nearly every public method builds a path and an
 * optional JSON body or multipart parts, passes them to the private call, and maps the returned
 * JSONObject through the `from`/`list` factories of the Api* types. call picks the credential by
 * Auth mode: the account bearer from the injected supplier, or the student token kept in prefs.
 * joinClass writes that token and forgetStudent clears it, so student-mode calls work only after a
 * successful joinClass. Failures surface as CollabApiError with user-facing text from message, the
 * server code and the HTTP status, which is 0 for network failures; download and bytes bypass call
 * and send no credentials.
 */
package com.dorviren.jointo

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ortak çalışma, sınıf ve paylaşım sunucusunun istemcisi. HTTP için yalnızca JDK'nın
 * HttpURLConnection'ını kullanır.
 *
 * Genel çağrı sözleşmesi:
 *  - cevap her zaman bir JSONObject'tir; 2xx dışı durumlar [CollabApiError] olarak fırlatılır.
 *  - 401'de kullanıcı oturumu ([Cloud]) ya da öğrenci kaydı düşürülür.
 *  - [message] bilinen kodları kullanıcıya gösterilecek çevrilmiş bir cümleye çevirir.
 */
class CollabApi(
    private val base: () -> String = { Cloud.apiBase },
    private val bearer: () -> String? = { Cloud.bearer },
    private val prefs: () -> Prefs = { Prefs.of("collab") },
) {
    /** Çağrının hangi kimliği taşıyacağı. */
    private enum class Auth { NONE, USER, STUDENT, OPTIONAL_USER }

    // One multipart form field. It is sent as a file part when file or bytes is set, and file wins
    // if both are. Otherwise it is a plain text field built from value, with a null value sent as
    // empty text. type is written only for file parts.
    class Part(
        val name: String,
        val value: String? = null,
        val file: File? = null,
        val bytes: ByteArray? = null,
        val filename: String? = null,
        val type: String = "application/octet-stream",
    )

    // Single request path for every JSON endpoint. At most one body is written: json wins and
    // parts are ignored when json is non-null, and with neither set no body is sent. On 2xx it
    // returns the parsed object, or an empty JSONObject when the body is empty or not JSON.
    private fun call(
        method: String, path: String,
        json: JSONObject? = null,
        parts: List<Part>? = null,
        auth: Auth = Auth.USER,
    ): JSONObject {
        /**
         * base() is read on every call, so a changed server address applies to the next request;
         * path is appended verbatim, so its segments must already be encoded (see enc).
         */
        val c = URL(base() + path).openConnection() as HttpURLConnection
        try {
            // PATCH, POST + X-HTTP-Method-Override olarak gönderilir.
            c.requestMethod = if (method == "PATCH") "POST" else method
            if (method == "PATCH") c.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            // Connect waits 15 s. Reads wait 5 minutes for multipart uploads and 1 minute for all
            // other requests.
            c.connectTimeout = 15_000
            c.readTimeout = if (parts != null) 300_000 else 60_000
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Accept-Language", I18n.lang.code)

            // A missing credential throws before any network traffic: USER uses code
            // "Unauthenticated." and STUDENT uses "student_unauthenticated", both with 401. These
            // early throws do not reach the server-401 cleanup further down. OPTIONAL_USER adds
            // the header only when a bearer exists.
            when (auth) {
                Auth.USER -> (bearer() ?: throw CollabApiError(
                    tr("Bu özellik için hesabına giriş yap."), "Unauthenticated.", 401))
                    .let { c.setRequestProperty("Authorization", "Bearer $it") }
                Auth.OPTIONAL_USER -> bearer()
                    ?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                Auth.STUDENT -> (studentToken() ?: throw CollabApiError(
                    message("student_unauthenticated", 401), "student_unauthenticated", 401))
                    .let { c.setRequestProperty("X-Student-Token", it) }
                Auth.NONE -> {}
            }

            // The JSON is turned into UTF-8 bytes first so that fixed-length streaming can
            // announce the exact Content-Length.
            if (json != null) {
                val body = json.toString().toByteArray()
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            } else if (parts != null) {
                // nanoTime gives each request its own boundary string, which must prefix every
                // part and close the body.
                val boundary = "----jointo" + System.nanoTime()
                c.doOutput = true
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // Chunked streaming has no length to compute, so large files are sent in 64 KiB
                // chunks instead of being buffered whole by the connection.
                c.setChunkedStreamingMode(65536)
                c.outputStream.buffered().use { out ->
                    for (p in parts) {
                        out.write("--$boundary\r\n".toByteArray())
                        if (p.file == null && p.bytes == null) {
                            out.write("Content-Disposition: form-data; name=\"${p.name}\"\r\n\r\n".toByteArray())
                            out.write((p.value ?: "").toByteArray())
                        } else {
                            // Quotes are stripped so a filename cannot end the quoted filename
                            // parameter early; without filename or file name it falls back to
                            // "file".
                            val fn = (p.filename ?: p.file?.name ?: "file").replace("\"", "")
                            out.write("Content-Disposition: form-data; name=\"${p.name}\"; filename=\"$fn\"\r\nContent-Type: ${p.type}\r\n\r\n".toByteArray())
                            // A file is streamed with copyTo; in-memory bytes are written as they
                            // are.
                            if (p.file != null) p.file.inputStream().use { it.copyTo(out) } else out.write(p.bytes!!)
                        }
                        // Each part ends with CRLF before the next boundary. The trailing "--"
                        // boundary after the loop ends the body, and closing the buffered stream
                        // flushes it.
                        out.write("\r\n".toByteArray())
                    }
                    out.write("--$boundary--\r\n".toByteArray())
                }
            }

            // For status 400 and above the body is exposed through errorStream, which can be null;
            // a null stream becomes an empty array rather than an error.
            val code = c.responseCode
            val body = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            // An unparseable error body becomes an empty object, so the error text then depends
            // only on the status (see message).
            val o = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull() ?: JSONObject()
            // Example: 422 with {"errors":{"title":["too long"]}} gives firstError "too long",
            // which message returns as the 422 fallback. A 403 with {"message":"class_full"} maps
            // to the class-full text. With several error fields, the one used is whichever
            // org.json keys() yields first, and that order is not tied to document order.
            if (code !in 200..299) {
                // Doğrulama mesajı errors.<alan>[0]'da; yoksa zarfın message alanı kullanılır.
                val firstError = o.optJSONObject("errors")?.let { e ->
                    e.keys().asSequence().firstOrNull()?.let { e.optJSONArray(it)?.optString(0) }
                }
                val errorCode = firstError ?: o.optString("message").takeIf { it.isNotBlank() }
                // Cleanup runs only for the credential actually sent. USER hands a 401 to
                // Cloud.unauthorized, and STUDENT erases the stored enrollment. A 401 under
                // OPTIONAL_USER or NONE clears nothing.
                if (code == 401 && auth == Auth.USER) Cloud.unauthorized()
                if (code == 401 && auth == Auth.STUDENT) forgetStudent()
                throw CollabApiError(message(errorCode, code, firstError), errorCode, code)
            }
            return o
        } catch (e: CollabApiError) {
            throw e
        } catch (e: IOException) {
            val detail = "${e.javaClass.simpleName}: ${e.message ?: ""}"
                .trim().take(240)
            System.err.println("Jointo ağ hatası: $method ${base()}$path → $detail")
            runCatching {
                val dir = File(AppDirs.data, "logs").apply { mkdirs() }
                File(dir, "network.log").appendText(
                    "${Instant.now()} $method $path → $detail\n")
            }
            // Genel öneri, ardından teknik özet ayrı bir satırda.
            throw CollabApiError(
                message(null, 0) + "\n" + trf("Ayrıntı: %s", detail), null, 0)
        } finally {
            // Runs on every path, including the early credential throws.
            c.disconnect()
        }
    }

    // URLEncoder does form encoding and turns spaces into "+"; replacing those with %20 makes the
    // result valid inside a path segment. Example: "ab c" becomes "ab%20c". A literal "+" in the
    // input is already encoded as %2B and is not touched.
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    // ── oda ─────────────────────────────────────────────────────────────────────────

    fun createRoom(title: String?, nickname: String?): RoomTicket =
        RoomTicket.from(call("POST", "/rooms", JSONObject().apply {
            // title and nickname are capped at 120 and 40 characters and left out of the body when
            // null.
            if (title != null) put("title", title.take(120))
            if (nickname != null) put("nickname", nickname.take(40))
        }))

    /** Oturum açıksa hesapla, değilse anonim katılır. */
    fun joinRoom(code: String, nickname: String): RoomTicket =
        RoomTicket.from(call("POST", "/rooms/${enc(code)}/join", JSONObject().put("nickname", nickname.take(40)),
            auth = Auth.OPTIONAL_USER))

    // Only errors matter here; the response body is discarded.
    fun closeRoom(code: String) { call("DELETE", "/rooms/${enc(code)}") }

    // ── davetiyeler ─────────────────────────────────────────────────────────────────

    /** Seçilenleri davet eder. Döner: (gönderilenler, başarısız kimlikler). */
    fun invite(code: String, students: List<Long>, emails: List<String>): Pair<List<ApiInvitation>, List<String>> {
        // Students go out as numeric ids and emails as strings. The server's failed array is read
        // as strings, and a missing array yields an empty list.
        val o = call("POST", "/rooms/${enc(code)}/invitations",
            JSONObject().put("students", JSONArray(students)).put("emails", JSONArray(emails)))
        val list = ApiInvitation.list(o)
        val failed = o.optJSONArray("failed")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        return list to failed
    }

    // Listing is made under the account bearer.
    fun roomInvitations(code: String): List<ApiInvitation> =
        ApiInvitation.list(call("GET", "/rooms/${enc(code)}/invitations"))
    fun revokeInvitation(id: Long) { call("DELETE", "/invitations/$id") }

    // ── davetiyeler: davet edilen (kullanıcı veya öğrenci) ──────────────────────────

    fun myInvitations(): List<ApiInvitation> = ApiInvitation.list(call("GET", "/me/invitations"))
    // Needs the token stored by joinClass; without it call throws before sending.
    fun studentInvitations(): List<ApiInvitation> =
        ApiInvitation.list(call("GET", "/student/invitations", auth = Auth.STUDENT))

    // Example: student=true, accept=true, id 5 gives "/student/invitations/5/accept" with the
    // student token. student=false, accept=false gives "/invitations/5/decline" with the bearer.
    // The response must contain an "invitation" object.
    fun answerInvitation(id: Long, accept: Boolean, student: Boolean): ApiInvitation {
        val path = if (student) "/student" else ""
        return ApiInvitation.from(
            call("POST", "$path/invitations/$id/${if (accept) "accept" else "decline"}",
                auth = if (student) Auth.STUDENT else Auth.USER)
                .getJSONObject("invitation"))
    }

    // ── doküman paylaşımı: .jointo dosyası bir öğrenciye/kişiye ─────────────────────

    /**
     * .jointo paketini paylaşır. Döner: (paylaşım kaydı, başarısız alıcılar).
     * [docKind] doc_kind alanı olarak gönderilir; [message] boş değilse not olarak eklenir.
     */
    fun shareDoc(
        pkg: File, title: String, docKind: String, message: String?,
        students: List<Long>, emails: List<String>,
    ): Pair<ApiDocShare, List<String>> {
        // Inside shareDoc, `message` is the String? parameter and shadows the companion function.
        // The package always goes up as "doc.jointo" whatever pkg is called. The title is trimmed,
        // capped at 120 and replaced by "Jointo" when blank.
        val parts = mutableListOf(
            Part("file", null, pkg, filename = "doc.jointo", type = "application/zip"),
            Part("title", title.trim().take(120).ifBlank { "Jointo" }),
        )
        parts += Part("doc_kind", docKind)
        // A note that is blank after trimming is not sent; otherwise it is capped at 500
        // characters.
        val note = message?.trim()?.takeIf { it.isNotEmpty() }
        if (note != null) parts += Part("message", note.take(500))
        // Each recipient becomes its own repeated "students[]" or "emails[]" field; ids are sent
        // as decimal text.
        students.forEach { parts += Part("students[]", it.toString()) }
        emails.forEach { parts += Part("emails[]", it) }
        val o = call("POST", "/doc-shares", parts = parts)
        // This response wraps the share under "data" rather than under a named key like the other
        // endpoints.
        val share = ApiDocShare.from(o.getJSONObject("data"))
        val failed = o.optJSONArray("failed")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        return share to failed
    }

    fun sentDocShares(): List<ApiDocShare> = ApiDocShare.list(call("GET", "/doc-shares"))
    // Any response body is ignored.
    fun deleteDocShare(id: Long) { call("DELETE", "/doc-shares/$id") }

    fun shareContacts(): List<String> {
        // A missing data array gives an empty list; entries with no email or a blank one are
        // dropped.
        val a = call("GET", "/doc-shares/contacts").optJSONArray("data") ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it).optString("email") }.filter { it.isNotBlank() }
    }

    /** Gelen paylaşımlar (`student` true ise öğrenci anahtarıyla). */
    fun receivedDocShares(student: Boolean): List<ApiDocShare> =
        ApiDocShare.list(call("GET", if (student) "/student/doc-shares" else "/me/doc-shares",
            auth = if (student) Auth.STUDENT else Auth.USER))

    /** Paketin indirme adresini döner. */
    fun openDocShare(id: Long, student: Boolean): String =
        call("POST", "${if (student) "/student" else "/me"}/doc-shares/$id/open",
            auth = if (student) Auth.STUDENT else Auth.USER).getString("download_url")

    // The prefix and credential follow the same student switch as receivedDocShares and
    // openDocShare.
    fun declineDocShare(id: Long, student: Boolean) {
        call("POST", "${if (student) "/student" else "/me"}/doc-shares/$id/decline",
            auth = if (student) Auth.STUDENT else Auth.USER)
    }

    /** Bir kelimenin nasıl okunması gerektiğini (`say`) sunucuya bildirir. */
    fun submitTtsCorrection(word: String, say: String) {
        // The word is capped at 60 characters and the pronunciation at 80; the call needs the
        // account bearer.
        call("POST", "/tts/corrections", JSONObject().put("word", word.take(60)).put("say", say.take(80)))
    }

    fun ttsDictionary(): JSONObject {
        // Sent with no credential at all, and the raw object is returned unparsed.
        return call("GET", "/tts/dictionary", auth = Auth.NONE)
    }

    // ── sınıf: öğretmen tarafı ──────────────────────────────────────────────────────

    fun classes(): List<ApiClass> = call("GET", "/classes").optJSONArray("classes")
        ?.let { a -> (0 until a.length()).map { ApiClass.from(a.getJSONObject(it)) } } ?: emptyList()

    // The name is capped at 80 characters; the response must hold a "class" object.
    fun createClass(name: String): ApiClass =
        ApiClass.from(call("POST", "/classes", JSONObject().put("name", name.take(80))).getJSONObject("class"))

    fun classDetail(id: Long): ApiClass = ApiClass.from(call("GET", "/classes/$id").getJSONObject("class"))

    // PATCH leaves as POST with the override header (see call).
    fun renameClass(id: Long, name: String): ApiClass =
        ApiClass.from(call("PATCH", "/classes/$id", JSONObject().put("name", name.take(80))).getJSONObject("class"))

    fun deleteClass(id: Long) { call("DELETE", "/classes/$id") }

    /** Yeni davet kodu üretir. */
    fun newClassCode(id: Long): ApiClass =
        ApiClass.from(call("POST", "/classes/$id/code").getJSONObject("class"))

    fun removeStudent(classId: Long, studentId: Long) { call("DELETE", "/classes/$classId/students/$studentId") }

    // Always multipart, even when no starter file is given. Blank description or dueAt is omitted,
    // and the starter keeps its own file name.
    fun createAssignment(classId: Long, title: String, description: String?, dueAt: String?, starter: File?): ApiAssignment {
        val parts = mutableListOf(Part("title", title.take(160)))
        if (!description.isNullOrBlank()) parts += Part("description", description)
        if (!dueAt.isNullOrBlank()) parts += Part("due_at", dueAt)
        if (starter != null) parts += Part("starter", null, starter, type = "application/zip")
        return ApiAssignment.from(call("POST", "/classes/$classId/assignments", parts = parts).getJSONObject("assignment"))
    }

    /** Yalnızca verilen alanlar gönderilir. */
    fun updateAssignment(id: Long, title: String?, description: String?, dueAt: String?, starter: File?): ApiAssignment {
        // Null fields are omitted, but unlike createAssignment, empty or blank description and
        // dueAt strings are still sent. With every argument null, the body holds only the closing
        // boundary.
        val parts = mutableListOf<Part>()
        title?.let { parts += Part("title", it.take(160)) }
        description?.let { parts += Part("description", it) }
        dueAt?.let { parts += Part("due_at", it) }
        if (starter != null) parts += Part("starter", null, starter, type = "application/zip")
        return ApiAssignment.from(call("POST", "/assignments/$id", parts = parts).getJSONObject("assignment"))
    }

    fun deleteAssignment(id: Long) { call("DELETE", "/assignments/$id") }

    /** Ödevi ve teslimlerini döner. */
    fun submissions(assignmentId: Long): Pair<ApiAssignment, List<ApiSubmission>> {
        // A missing submissions array yields an empty list; the assignment object is required.
        val o = call("GET", "/assignments/$assignmentId/submissions")
        val a = ApiAssignment.from(o.getJSONObject("assignment"))
        val list = o.optJSONArray("submissions")?.let { arr -> (0 until arr.length()).map { ApiSubmission.from(arr.getJSONObject(it)) } } ?: emptyList()
        return a to list
    }

    // Null fields are left out of the body. A score is clamped to 0..100, so 150 becomes 100 and
    // -5 becomes 0.
    fun review(submissionId: Long, feedback: String?, score: Int?): ApiSubmission {
        val body = JSONObject()
        if (feedback != null) body.put("feedback", feedback)
        if (score != null) body.put("score", score.coerceIn(0, 100))
        return ApiSubmission.from(call("PATCH", "/submissions/$submissionId", body).getJSONObject("submission"))
    }

    fun deleteSubmission(id: Long) { call("DELETE", "/submissions/$id") }

    // ── sınıf: öğrenci tarafı ───────────────────────────────────────────────────────

    fun studentToken(): String? = runCatching { prefs().getString("student_token", null) }.getOrNull()

    // Null when no token is stored or prefs fails. Missing ids read as 0 and missing names as "".
    // The `return null` leaves the getter directly.
    val enrollment: StudentEnrollment? get() = runCatching {
        val p = prefs()
        val t = p.getString("student_token", null) ?: return null
        StudentEnrollment(t, p.getLong("student_id", 0L), p.getString("student_nick", "") ?: "",
            p.getLong("class_id", 0L), p.getString("class_name", "") ?: "")
    }.getOrNull()

    // Removes all five enrollment keys written by joinClass; any failure is swallowed.
    fun forgetStudent() {
        runCatching { prefs().remove("student_token", "student_id", "student_nick", "class_id", "class_name") }
    }

    // The code is trimmed and upper-cased, so " ab12 " becomes "AB12". The nickname is trimmed and
    // capped at 40. No credential is needed because no token exists yet.
    fun joinClass(code: String, nickname: String): StudentEnrollment {
        val o = call("POST", "/classes/join",
            JSONObject().put("code", code.trim().uppercase()).put("nickname", nickname.trim().take(40)),
            auth = Auth.NONE)
        val st = o.getJSONObject("student"); val cl = o.getJSONObject("class")
        val enr = StudentEnrollment(
            o.getString("student_token"), st.optLong("id"), st.optString("nickname"),
            cl.optLong("id"), cl.optString("name"))
        // Stored only after the response parsed, so a reply missing student, class or
        // student_token throws and leaves the old enrollment intact. A successful join overwrites
        // all five keys.
        prefs().put("student_token", enr.token).put("student_id", enr.studentId)
            .put("student_nick", enr.nickname).put("class_id", enr.classId).put("class_name", enr.className)
        return enr
    }

    fun studentClass(): Pair<ApiClass, List<ApiAssignment>> {
        val o = call("GET", "/student/class", auth = Auth.STUDENT)
        val cl = ApiClass.from(o.getJSONObject("class"))
        val list = o.optJSONArray("assignments")?.let { a -> (0 until a.length()).map { ApiAssignment.from(a.getJSONObject(it)) } } ?: emptyList()
        return cl to list
    }

    /** .jointo paketini, isteğe bağlı önizleme videosu ve notla teslim eder. */
    fun submit(assignmentId: Long, project: File, preview: File?, note: String?): ApiSubmission {
        // The uploaded name always ends in .jointo: "odev" becomes "odev.jointo" and "a.jointo" is
        // unchanged.
        val parts = mutableListOf(Part("project", null, project, filename = project.name.let { if (it.endsWith(".jointo")) it else "$it.jointo" }, type = "application/zip"))
        if (preview != null) parts += Part("preview", null, preview, filename = "preview.mp4", type = "video/mp4")
        // A blank note is skipped; otherwise it is capped at 500 characters.
        if (!note.isNullOrBlank()) parts += Part("note", note.take(500))
        return ApiSubmission.from(call("POST", "/student/assignments/$assignmentId/submission",
            parts = parts, auth = Auth.STUDENT).getJSONObject("submission"))
    }

    // Local enrollment is cleared only after the server accepts the DELETE. If the call throws,
    // forgetStudent here is skipped, though call already cleared it on a 401.
    fun leaveClass() {
        call("DELETE", "/student", auth = Auth.STUDENT)
        forgetStudent()
    }

    // ── paylaşım: öğretmen tarafı ───────────────────────────────────────────────────

    /** Paylaşımları ve hesabın sınırlarını döner. */
    fun shares(): Pair<List<ApiShare>, ShareLimits> {
        // A missing limits object falls back to maxShares 3 and zero storage figures; a missing
        // shares array gives an empty list.
        val o = call("GET", "/shares")
        val lim = o.optJSONObject("limits") ?: JSONObject()
        val list = o.optJSONArray("shares")?.let { a -> (0 until a.length()).map { ApiShare.from(a.getJSONObject(it)) } } ?: emptyList()
        return list to ShareLimits(
            maxShares = lim.optInt("max_shares", 3),
            storageUsed = lim.optLong("storage_used"), storageQuota = lim.optLong("storage_quota"))
    }

    /** Paylaşımı video ve küçük resimle yükler. */
    fun createShare(title: String, video: File, thumbnail: ByteArray, durationMs: Long, comments: Boolean, review: Boolean): ApiShare {
        // The thumbnail is sent from memory. The flags travel as "1"/"0" text because multipart
        // fields are strings, while updateShare sends JSON booleans.
        val parts = listOf(
            Part("title", title.take(120)),
            Part("video", null, video, filename = "video.mp4", type = "video/mp4"),
            Part("thumbnail", null, null, bytes = thumbnail, filename = "thumb.png", type = "image/png"),
            Part("duration_ms", durationMs.toString()),
            Part("comments_enabled", if (comments) "1" else "0"),
            Part("review_enabled", if (review) "1" else "0"))
        return ApiShare.from(call("POST", "/shares", parts = parts).getJSONObject("share"))
    }

    fun share(id: Long): ApiShare = ApiShare.from(call("GET", "/shares/$id").getJSONObject("share"))

    // Only non-null arguments are put in the body; with all null, an empty object is sent.
    fun updateShare(id: Long, title: String? = null, comments: Boolean? = null, review: Boolean? = null): ApiShare {
        val body = JSONObject()
        title?.let { body.put("title", it) }; comments?.let { body.put("comments_enabled", it) }
        review?.let { body.put("review_enabled", it) }
        return ApiShare.from(call("PATCH", "/shares/$id", body).getJSONObject("share"))
    }

    fun deleteShare(id: Long) { call("DELETE", "/shares/$id") }

    fun deleteShareComment(id: Long, commentId: Long) { call("DELETE", "/shares/$id/comments/$commentId") }

    // ── ikili indirme ───────────────────────────────────────────────────────────────

    /** Adresten dosyaya indirir; kimlik başlığı göndermez. */
    fun download(url: String, dst: File): File {
        // The URL is used as given, not joined to base, and no Authorization or student header is
        // added.
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000; c.readTimeout = 120_000
            // 403 gets the expired-link text; other failures use the status-based text from
            // message.
            if (c.responseCode !in 200..299) throw CollabApiError(
                if (c.responseCode == 403) tr("İndirme bağlantısının süresi dolmuş. Listeyi yenile.")
                else message(null, c.responseCode), null, c.responseCode)
            dst.parentFile?.mkdirs()
            // The response is streamed into dst, overwriting any existing file after creating
            // missing parent directories.
            c.inputStream.use { inp -> dst.outputStream().use { inp.copyTo(it) } }
            return dst
        } catch (e: CollabApiError) { throw e
        } catch (e: IOException) { throw CollabApiError(message(null, 0), null, 0)
        } finally { c.disconnect() }
    }

    /** Adresten ikili içeriği okur; kimlik başlığı göndermez. Ağ/HTTP hatasında null döner. */
    fun bytes(url: String): ByteArray? = runCatching {
        // Any non-2xx status or exception yields null, and the whole body is held in memory.
        val c = URL(url).openConnection() as HttpURLConnection
        try { c.connectTimeout = 10_000; c.readTimeout = 30_000; if (c.responseCode !in 200..299) null else c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
    }.getOrNull()

    // message checks known server codes first, whatever the status, and only then falls back to
    // status rules. The lazy default instance uses the Cloud- and Prefs-backed suppliers.
    companion object {
        /** Sunucunun hata kodunu ve HTTP durumunu kullanıcıya gösterilecek çevrilmiş bir cümleye çevirir. */
        fun message(code: String?, status: Int, fallback: String? = null): String = when (code) {
            "invitees_required" -> tr("Davet etmek için en az bir öğrenci ya da e-posta seç.")
            "recipients_required" -> tr("Paylaşmak için en az bir öğrenci ya da e-posta seç.")
            "note_required" -> tr("Bir not yaz.")
            "class_not_found" -> tr("Bu kodla bir sınıf bulunamadı.")
            "bad_project" -> tr("Proje dosyası geçersiz (.jointo bekleniyordu).")
            "class_full" -> tr("Sınıf dolu (en çok 100 öğrenci).")
            "assignment_limit" -> tr("Bu sınıfta ödev sınırına ulaşıldı.")
            "assignment_not_found" -> tr("Ödev bulunamadı.")
            "student_unauthenticated" -> tr("Sınıf kaydın bulunamadı. Sınıfa yeniden katıl.")
            "class_limit" -> tr("En çok 30 sınıf açabilirsin.")
            "nickname_taken" -> tr("Bu takma ad sınıfta zaten var. Başka bir ad dene.")
            "Unauthenticated." -> tr("Oturumun sona ermiş. Yeniden giriş yap.")
            "nickname_required" -> tr("Bir takma ad yaz.")
            "room_not_found" -> tr("Bu kodla açık bir oturum yok. Kodu kontrol et.")
            "cannot_invite_self" -> tr("Kendini davet edemezsin.")
            "student_not_found" -> tr("Seçilen öğrenci sınıflarında bulunamadı.")
            "share_not_found" -> tr("Paylaşım bulunamadı.")
            "invitation_expired" -> tr("Bu davetin süresi dolmuş ya da oturum kapanmış.")
            "invitation_not_found" -> tr("Davet bulunamadı.")
            "too_large" -> tr("Dosya çok büyük.")
            "account_disabled" -> tr("Bu hesap devre dışı bırakıldı.")
            "server_storage_full" -> tr("Sunucu şu an yeni dosya kabul etmiyor. Biraz sonra tekrar dene.")
            "storage_quota" -> tr("Bulut alanın doldu. Eski paylaşımları ya da teslimleri sil.")
            "bad_video" -> tr("Video geçersiz (yalnızca MP4).")
            "too_many_recipients" -> tr("Bu saat içinde çok fazla kişiye e-posta gönderdin. Biraz sonra tekrar dene.")
            "share_expired" -> tr("Bu paylaşımın süresi dolmuş ya da gönderen geri almış.")
            "cannot_share_self" -> tr("Kendine paylaşamazsın.")
            "share_limit" -> tr("Paylaşım sınırına ulaştın. Eski bir paylaşımı sil ya da Pro'ya geç.")
            "relay_unavailable" -> tr("İnternet üzerinden ortak çalışma şu an kullanılamıyor.")
            else -> when {
                // Order matters. Example: code null with 503 gives the server-problem text.
                // "bogus" with 422 and fallback "bogus" returns "bogus", but "bogus" with 400
                // gives the generic text. fallback is non-null only when the text came from an
                // errors field, so an unknown plain message under 422 also ends in the generic
                // text.
                status == 429 -> tr("Çok fazla deneme yaptın. Biraz bekleyip tekrar dene.")
                status == 413 -> tr("Dosya çok büyük.")
                status >= 500 -> tr("Sunucuda bir sorun oluştu. Biraz sonra tekrar dene.")
                status == 0 -> tr("Sunucuya ulaşılamadı. İnternet bağlantını kontrol et.")
                // 422: doğrulama hatası; sunucunun mesajı gösterilir.
                fallback != null && status == 422 -> fallback
                else -> tr("Bir şeyler ters gitti. Tekrar dene.")
            }
        }

        /** Varsayılan örnek. */
        val default: CollabApi by lazy { CollabApi() }
    }
}
