// Stand-in for the program's cloud server: classes. The teacher (an account) makes classes with
// join codes, assignments with starter files, and reviews hand-ins; a student joins with a code and
// a nickname (no account: a student token sent as X-Student-Token), hands in a .jointo package with
// an optional preview video, and can leave.
package stubs.cloud

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class ClassApi(private val stub: CloudStub) {
    private val db get() = stub.db

    fun register() {
        stub.route("GET", "/classes") { c -> list(c) }
        stub.route("POST", "/classes") { c -> create(c) }
        stub.route("POST", "/classes/join") { c -> join(c) }
        stub.route("GET", "/classes/{id}") { c -> Reply.ok(JSONObject().put("class", classJson(c, own(c), true))) }
        stub.route("PATCH", "/classes/{id}") { c -> rename(c) }
        stub.route("DELETE", "/classes/{id}") { c -> deleteClass(db, own(c)); db.save(); db.gc(); Reply.ok() }
        stub.route("POST", "/classes/{id}/code") { c -> own(c).put("code", newCode()); db.save(); Reply.ok(JSONObject().put("class", classJson(c, own(c), false))) }
        stub.route("DELETE", "/classes/{id}/students/{sid}") { c -> removeStudent(c) }
        stub.route("POST", "/classes/{id}/assignments") { c -> createAssignment(c) }
        stub.route("POST", "/assignments/{id}") { c -> updateAssignment(c) }
        stub.route("DELETE", "/assignments/{id}") { c -> deleteAssignment(c) }
        stub.route("GET", "/assignments/{id}/submissions") { c -> submissions(c) }
        stub.route("PATCH", "/submissions/{id}") { c -> review(c) }
        stub.route("DELETE", "/submissions/{id}") { c -> deleteSubmission(c) }
        stub.route("GET", "/student/class") { c -> studentClass(c) }
        stub.route("POST", "/student/assignments/{id}/submission") { c -> submit(c) }
        stub.route("DELETE", "/student") { c -> leave(c) }
    }

    private fun newCode(): String {
        while (true) { val k = Db.code(6); if (db.classes.values.none { it.optString("code") == k }) return k }
    }

    private fun own(c: Call): JSONObject =
        db.classes[c.id().toString()]?.takeIf { it.optLong("teacher_id") == c.uid } ?: throw ApiError(404, "class_not_found")

    private fun studentsIn(classId: Long) = db.students.values.filter { it.optLong("class_id") == classId }
    private fun assignmentsIn(classId: Long) = db.assignments.values.filter { it.optLong("class_id") == classId }.sortedBy { it.getLong("id") }

    private fun classJson(c: Call, k: JSONObject, detail: Boolean): JSONObject {
        val id = k.getLong("id")
        val o = JSONObject().put("id", id).put("name", k.optString("name")).put("code", k.optString("code"))
            .put("student_count", studentsIn(id).size).put("assignment_count", assignmentsIn(id).size)
            .put("teacher_name", db.users[k.optLong("teacher_id").toString()]?.optString("name") ?: "")
            .put("created_at", k.optString("created_at"))
        if (detail) {
            o.put("students", JSONArray(studentsIn(id).map { studentJson(it) }))
            o.put("assignments", JSONArray(assignmentsIn(id).map { assignmentJson(c, it, null) }))
        }
        return o
    }

    private fun studentJson(s: JSONObject) = JSONObject().put("id", s.getLong("id")).put("nickname", s.optString("nickname"))
        .put("joined_at", s.optString("joined_at")).put("last_seen_at", s.optString("last_seen_at"))

    private fun fileJson(c: Call, f: JSONObject?): Any = f?.let {
        JSONObject().put("name", it.optString("name")).put("size", it.optLong("size"))
            .put("url", db.fileUrl(c.base, it.getString("blob"), it.optString("name")))
    } ?: JSONObject.NULL

    /** [forStudent] adds that student's own hand-in. */
    private fun assignmentJson(c: Call, a: JSONObject, forStudent: Long?): JSONObject {
        val id = a.getLong("id")
        val subs = db.submissions.values.filter { it.optLong("assignment_id") == id }
        val o = JSONObject().put("id", id).put("class_id", a.optLong("class_id")).put("title", a.optString("title"))
            .put("description", a.optString("description")).put("due_at", a.opt("due_at") ?: JSONObject.NULL)
            .put("starter", fileJson(c, a.optJSONObject("starter"))).put("submission_count", subs.size)
            .put("created_at", a.optString("created_at"))
        if (forStudent != null) o.put("submission", subs.firstOrNull { it.optLong("student_id") == forStudent }?.let { submissionJson(c, it) } ?: JSONObject.NULL)
        return o
    }

    private fun submissionJson(c: Call, s: JSONObject) = JSONObject().put("id", s.getLong("id"))
        .put("assignment_id", s.optLong("assignment_id"))
        .put("student", db.students[s.optLong("student_id").toString()]?.let { studentJson(it) }
            ?: JSONObject().put("id", s.optLong("student_id")).put("nickname", s.optString("nickname")))
        .put("note", s.optString("note")).put("project", fileJson(c, s.optJSONObject("project")))
        .put("preview", fileJson(c, s.optJSONObject("preview"))).put("submitted_at", s.optString("submitted_at"))
        .put("late", s.optBoolean("late")).put("feedback", s.opt("feedback") ?: JSONObject.NULL)
        .put("score", s.opt("score") ?: JSONObject.NULL)

    private fun list(c: Call): Reply {
        val uid = c.uid
        val a = JSONArray()
        db.classes.values.filter { it.optLong("teacher_id") == uid }.sortedBy { it.getLong("id") }.forEach { a.put(classJson(c, it, false)) }
        return Reply.ok(JSONObject().put("classes", a))
    }

    private fun create(c: Call): Reply {
        val uid = c.uid
        val name = c.str("name", 80)
        if (name.isEmpty()) throw ApiError(422, "The name field is required.", "name")
        if (db.classes.values.count { it.optLong("teacher_id") == uid } >= 30) throw ApiError(422, "class_limit", "name")
        val id = db.nextId()
        val k = JSONObject().put("id", id).put("teacher_id", uid).put("name", name).put("code", newCode()).put("created_at", Db.now())
        db.classes[id.toString()] = k
        db.save()
        return Reply.created(JSONObject().put("class", classJson(c, k, false)))
    }

    private fun rename(c: Call): Reply {
        val k = own(c)
        val name = c.str("name", 80)
        if (name.isEmpty()) throw ApiError(422, "The name field is required.", "name")
        k.put("name", name); db.save()
        return Reply.ok(JSONObject().put("class", classJson(c, k, false)))
    }

    private fun removeStudent(c: Call): Reply {
        val k = own(c)
        val s = db.students[c.id(1).toString()]?.takeIf { it.optLong("class_id") == k.getLong("id") } ?: throw ApiError(404, "student_not_found")
        dropStudent(db, s)
        db.save(); db.gc()
        return Reply.ok()
    }

    private fun dueAt(v: String?): Any {
        val t = v?.trim().orEmpty()
        if (t.isEmpty()) return JSONObject.NULL
        return runCatching { OffsetDateTime.parse(t).toInstant().toString() }
            .recoverCatching { Instant.parse(t).toString() }
            .recoverCatching { java.time.LocalDate.parse(t).atTime(23, 59).atZone(java.time.ZoneId.systemDefault()).toInstant().toString() }
            .getOrElse { throw ApiError(422, "The due date is invalid.", "due_at") }
    }

    private fun starter(c: Call, p: Multipart.Part): JSONObject {
        if (p.data.size < 4 || p.data[0] != 'P'.code.toByte() || p.data[1] != 'K'.code.toByte()) throw ApiError(422, "bad_project", "starter")
        AccountApi.checkQuota(db, c.uid, p.data.size.toLong())
        return JSONObject().put("name", p.filename?.ifBlank { null } ?: "starter.jointo").put("size", p.data.size).put("blob", db.putBlob(p.data))
    }

    private fun createAssignment(c: Call): Reply {
        val k = own(c)
        val f = c.form
        val title = (f.text("title") ?: "").trim().take(160)
        if (title.isEmpty()) throw ApiError(422, "The title field is required.", "title")
        if (assignmentsIn(k.getLong("id")).size >= 200) throw ApiError(422, "assignment_limit", "title")
        val id = db.nextId()
        val a = JSONObject().put("id", id).put("class_id", k.getLong("id")).put("title", title)
            .put("description", (f.text("description") ?: "").take(10_000)).put("due_at", dueAt(f.text("due_at")))
            .put("created_at", Db.now())
        f.file("starter")?.let { a.put("starter", starter(c, it)) }
        db.assignments[id.toString()] = a
        db.save()
        return Reply.created(JSONObject().put("assignment", assignmentJson(c, a, null)))
    }

    private fun ownAssignment(c: Call): JSONObject {
        val a = db.assignments[c.id().toString()] ?: throw ApiError(404, "assignment_not_found")
        if (db.classes[a.optLong("class_id").toString()]?.optLong("teacher_id") != c.uid) throw ApiError(404, "assignment_not_found")
        return a
    }

    private fun updateAssignment(c: Call): Reply {
        val a = ownAssignment(c)
        val f = c.form
        f.text("title")?.let { val t = it.trim().take(160); if (t.isEmpty()) throw ApiError(422, "The title field is required.", "title"); a.put("title", t) }
        f.text("description")?.let { a.put("description", it.take(10_000)) }
        if (f.has("due_at")) a.put("due_at", dueAt(f.text("due_at")))
        f.file("starter")?.let { a.put("starter", starter(c, it)) }
        db.save(); db.gc()
        return Reply.ok(JSONObject().put("assignment", assignmentJson(c, a, null)))
    }

    private fun deleteAssignment(c: Call): Reply {
        val a = ownAssignment(c)
        db.submissions.values.removeIf { it.optLong("assignment_id") == a.getLong("id") }
        db.assignments.remove(a.getLong("id").toString())
        db.save(); db.gc()
        return Reply.ok()
    }

    private fun submissions(c: Call): Reply {
        val a = ownAssignment(c)
        val subs = db.submissions.values.filter { it.optLong("assignment_id") == a.getLong("id") }.sortedBy { it.optString("submitted_at") }
        return Reply.ok(JSONObject().put("assignment", assignmentJson(c, a, null))
            .put("submissions", JSONArray(subs.map { submissionJson(c, it) })))
    }

    private fun ownSubmission(c: Call): JSONObject {
        val s = db.submissions[c.id().toString()] ?: throw ApiError(404, "not_found")
        val a = db.assignments[s.optLong("assignment_id").toString()]
        if (a == null || db.classes[a.optLong("class_id").toString()]?.optLong("teacher_id") != c.uid) throw ApiError(404, "not_found")
        return s
    }

    private fun review(c: Call): Reply {
        val s = ownSubmission(c)
        val j = c.json
        if (j.has("feedback")) s.put("feedback", j.optString("feedback").trim().take(5000).ifEmpty { null } ?: JSONObject.NULL)
        if (j.has("score")) s.put("score", if (j.isNull("score")) JSONObject.NULL else j.optInt("score").coerceIn(0, 100))
        s.put("reviewed_at", Db.now())
        db.save()
        return Reply.ok(JSONObject().put("submission", submissionJson(c, s)))
    }

    private fun deleteSubmission(c: Call): Reply {
        val s = ownSubmission(c)
        db.submissions.remove(s.getLong("id").toString())
        db.save(); db.gc()
        return Reply.ok()
    }

    // ── student side ──

    private fun join(c: Call): Reply {
        val code = c.str("code", 20).uppercase()
        val nick = c.str("nickname", 40)
        val k = db.classes.values.firstOrNull { it.optString("code") == code } ?: throw ApiError(404, "class_not_found")
        if (nick.isEmpty()) throw ApiError(422, "nickname_required", "nickname")
        val id = k.getLong("id")
        if (studentsIn(id).any { it.optString("nickname").equals(nick, ignoreCase = true) }) throw ApiError(422, "nickname_taken", "nickname")
        if (studentsIn(id).size >= 100) throw ApiError(422, "class_full", "code")
        val sid = db.nextId()
        val tok = "$sid|" + Db.randomToken()
        val now = Db.now()
        val s = JSONObject().put("id", sid).put("class_id", id).put("nickname", nick).put("token", tok)
            .put("joined_at", now).put("last_seen_at", now)
        db.students[sid.toString()] = s
        db.save()
        return Reply.created(JSONObject().put("student_token", tok).put("student", studentJson(s))
            .put("class", JSONObject().put("id", id).put("name", k.optString("name"))))
    }

    private fun studentClass(c: Call): Reply {
        val s = c.student
        val k = db.classes[s.optLong("class_id").toString()] ?: throw ApiError(401, "student_unauthenticated")
        db.save()
        return Reply.ok(JSONObject().put("class", classJson(c, k, false))
            .put("assignments", JSONArray(assignmentsIn(k.getLong("id")).map { assignmentJson(c, it, s.getLong("id")) })))
    }

    /** A new hand-in replaces the student's earlier one for the same assignment. */
    private fun submit(c: Call): Reply {
        val s = c.student
        val a = db.assignments[c.id().toString()]?.takeIf { it.optLong("class_id") == s.optLong("class_id") }
            ?: throw ApiError(404, "assignment_not_found")
        val f = c.form
        val project = f.file("project") ?: throw ApiError(422, "bad_project", "project")
        if (project.data.size < 4 || project.data[0] != 'P'.code.toByte() || project.data[1] != 'K'.code.toByte()) throw ApiError(422, "bad_project", "project")
        val preview = f.file("preview")
        if (preview != null && (preview.data.size < 12 || String(preview.data, 4, 4, Charsets.US_ASCII) != "ftyp")) throw ApiError(422, "bad_video", "preview")
        val teacher = db.classes[a.optLong("class_id").toString()]!!.optLong("teacher_id")
        val old = db.submissions.values.firstOrNull { it.optLong("assignment_id") == a.getLong("id") && it.optLong("student_id") == s.getLong("id") }
        val freed = (old?.optJSONObject("project")?.optLong("size") ?: 0) + (old?.optJSONObject("preview")?.optLong("size") ?: 0)
        AccountApi.checkQuota(db, teacher, project.data.size.toLong() + (preview?.data?.size ?: 0) - freed)
        old?.let { db.submissions.remove(it.getLong("id").toString()) }
        val id = db.nextId()
        val due = a.optString("due_at").takeIf { it.isNotEmpty() && !a.isNull("due_at") }
        val sub = JSONObject().put("id", id).put("assignment_id", a.getLong("id")).put("student_id", s.getLong("id"))
            .put("nickname", s.optString("nickname")).put("note", (f.text("note") ?: "").take(500))
            .put("project", JSONObject().put("name", project.filename?.ifBlank { null } ?: "project.jointo").put("size", project.data.size).put("blob", db.putBlob(project.data)))
            .put("submitted_at", Db.now()).put("late", due != null && Instant.parse(due).isBefore(Instant.now()))
        if (preview != null) sub.put("preview", JSONObject().put("name", "preview.mp4").put("size", preview.data.size).put("blob", db.putBlob(preview.data)))
        db.submissions[id.toString()] = sub
        db.save(); if (old != null) db.gc()
        return Reply.created(JSONObject().put("submission", submissionJson(c, sub)))
    }

    private fun leave(c: Call): Reply {
        dropStudent(db, c.student)
        db.save(); db.gc()
        return Reply.ok()
    }

    companion object {
        /** Students of every class the teacher [uid] holds. */
        fun studentsOf(db: Db, uid: Long): List<JSONObject> {
            val ids = db.classes.values.filter { it.optLong("teacher_id") == uid }.map { it.getLong("id") }.toSet()
            return db.students.values.filter { it.optLong("class_id") in ids }
        }

        /** Removes a student with their hand-ins and invitations; their token stops working. */
        fun dropStudent(db: Db, s: JSONObject) {
            val sid = s.getLong("id")
            db.submissions.values.removeIf { it.optLong("student_id") == sid }
            db.invitations.values.removeIf { it.optString("kind") == "student" && it.optLong("target") == sid }
            db.students.remove(sid.toString())
        }

        fun deleteClass(db: Db, k: JSONObject) {
            val id = k.getLong("id")
            db.students.values.filter { it.optLong("class_id") == id }.forEach { dropStudent(db, it) }
            val asg = db.assignments.values.filter { it.optLong("class_id") == id }.map { it.getLong("id") }.toSet()
            db.submissions.values.removeIf { it.optLong("assignment_id") in asg }
            db.assignments.values.removeIf { it.optLong("class_id") == id }
            db.classes.remove(id.toString())
        }
    }
}
