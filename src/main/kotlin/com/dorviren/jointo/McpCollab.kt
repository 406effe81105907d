/*
 * Exposes live collaboration, classes, assignments, invitations and shared copies as a list of
 * McpTool entries, each pairing a name, title, description and argument schema with a handler that
 * returns JSON through McpResult. Handlers check their arguments first and throw OpsError for bad
 * input, then do remote work inside net, which turns any other exception into an OpsError naming
 * the tool. Reads and changes of the running CollabSession go through edt so they happen on the
 * Swing event dispatch thread. The private *Json helpers turn API records into the objects the
 * handlers return. The api field is the client that the class, invitation and share handlers call,
 * and the DESTRUCTIVE, OPEN_WORLD and NAMES sets group the tool names by category.
 */
package com.dorviren.jointo

import java.time.LocalDate
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tools for live collaboration sessions, classes, invitations and shared
 * copies. Session state is read and changed on the Swing EDT via [edt];
 * network calls go through [net].
 */
object McpCollab {

  /** The collaboration API client used by all tools. */
  @Volatile
  internal var api: CollabApi = CollabApi.default

  /** Run [f] on the Swing event dispatch thread and return its result. */
  private fun <T> edt(f: () -> T): T {
    // When already on the dispatch thread f is called directly, because
    // SwingUtilities.invokeAndWait throws an Error if it is called from the event dispatch thread
    // itself.
    if (SwingUtilities.isEventDispatchThread()) return f()
    // The result slot is filled inside the Swing task, and runCatching captures any throwable from
    // f there, so it is not wrapped in the InvocationTargetException that invokeAndWait would
    // otherwise throw.
    var r: Result<T>? = null
    SwingUtilities.invokeAndWait { r = runCatching(f) }
    // invokeAndWait returns only after the task has run, so r is set by now, and getOrThrow
    // rethrows the original exception from f on the calling thread.
    return r!!.getOrThrow()
  }

  /**
   * Returns the running session or fails with a hint to start or join one; the tools that act on
   * an existing session (leave, class controls, invite, invitations) begin with this call.
   */
  private fun session(): CollabSession =
    Collab.session ?: throw OpsError("no collaboration session is running (collab_start or collab_join)")

  /** OpsError passes through; any other failure becomes an OpsError naming [what]. */
  private fun <T> net(what: String, f: () -> T): T {
    // OpsError is rethrown unchanged, so messages already written for the user are not wrapped a
    // second time; only Exception is caught, so Errors also pass through untouched.
    try {
      return f()
    } catch (e: OpsError) {
      throw e
    } catch (e: Exception) {
      // For a CollabApiError with a non-null code the code is appended in parentheses. For
      // example, a failure with message "forbidden" and code 403 inside class_delete becomes
      // "class_delete failed: forbidden (403)". Without a code nothing is added.
      val code = (e as? CollabApiError)?.code?.let { " ($it)" } ?: ""
      // When the exception has no message, its simple class name is used instead, e.g.
      // "list_classes failed: SocketTimeoutException".
      throw OpsError("$what failed: ${e.message ?: e.javaClass.simpleName}$code")
    }
  }

  /**
   * Mode parsing is shared by collab_start and collab_join so that both accept the same spellings.
   */
  private fun mode(a: JSONObject): CollabMode {
    // When no "mode" is given, "auto" is used.
    val s = A.str(a, "mode") ?: "auto"
    // The lambda offers each CollabMode entry's lowercased name, which matches the lowercase
    // choices auto, lan and remote listed in the two tool schemas.
    return A.enumOf(CollabMode.entries.toTypedArray(), s, "mode") { listOf(it.name.lowercase()) }!!
  }

  // ---- JSON views of live API records ----

  private fun statusJson(s: CollabSession) = JSONObject()
    .put("code", s.code).put("host", s.isHost)
    .put("status", s.status.name.lowercase()).put("title", s.title)
    .put("role", s.role).put("remote", s.remote)
    .put("via", s.via.ifEmpty { if (s.isHost) "host" else "" })
    .put("invite_url", if (s.isHost) s.inviteUrl else JSONObject.NULL)
    .put("lan_hosts", JSONArray(s.lanHosts))
    .put("lan_port", s.lanPort)
    .put("notice", s.notice ?: JSONObject.NULL)
    .put("class", JSONObject().put("on", s.cls.on).put("locked", s.cls.locked).put("follow", s.cls.follow))
    .put(
      "members",
      JSONArray().also { arr ->
        s.members.forEach { m ->
          arr.put(
            JSONObject().put("uid", m.uid).put("nick", m.nick).put("role", m.role)
              .put("online", m.online).put("me", m.uid == s.me.uid)
          )
        }
      }
    )

  /**
   * Builds the class summary. With detail it also embeds the full student list and assignment
   * list, and list_classes asks for this only when a class_id is given.
   */
  private fun classJson(c: ApiClass, detail: Boolean) = JSONObject()
    .put("id", c.id).put("name", c.name).put("code", c.code)
    .put("students", c.studentCount).put("assignments", c.assignmentCount)
    .apply {
      // Only the detail view reads c.students and c.assignments; the summary keeps just the two
      // counts.
      if (detail) {
        put("student_list", JSONArray().also { a ->
          c.students.forEach {
            // Each student's id here is the value class_remove_student and collab_invite expect as
            // a student id.
            a.put(JSONObject().put("id", it.id).put("nickname", it.nickname).put("joined", it.joinedAt))
          }
        })
        // Assignments reuse assignmentJson, so a submission carried by an assignment appears
        // nested as my_submission.
        put("assignment_list", JSONArray().also { a -> c.assignments.forEach { a.put(assignmentJson(it)) } })
      }
    }

  /**
   * A missing due date or starter becomes JSON null rather than being left out, so those keys are
   * always present. my_submission is added only when the record carries a submission.
   */
  private fun assignmentJson(x: ApiAssignment) = JSONObject()
    .put("id", x.id).put("class_id", x.classId).put("title", x.title)
    .put("description", x.description)
    .put("due", x.dueAt ?: JSONObject.NULL)
    .put("starter", x.starter?.name ?: JSONObject.NULL)
    .put("submissions", x.submissionCount)
    .apply { x.submission?.let { put("my_submission", submissionJson(it)) } }

  /**
   * has_project reports only whether a project file exists, because the file itself is downloaded
   * by submission_open. A missing student, preview, feedback or score becomes JSON null.
   */
  private fun submissionJson(x: ApiSubmission) = JSONObject()
    .put("id", x.id).put("assignment_id", x.assignmentId)
    .put("student", x.student?.nickname ?: JSONObject.NULL)
    .put("note", x.note).put("submitted", x.submittedAt)
    .put("late", x.late).put("has_project", x.project != null)
    .put("preview_url", x.preview?.url ?: JSONObject.NULL)
    .put("feedback", x.feedback ?: JSONObject.NULL)
    .put("score", x.score ?: JSONObject.NULL)

  /** Required positive id argument. */
  private fun id(a: JSONObject, k: String): Long =
    A.int(a, k)?.toLong()?.takeIf { it > 0 } ?: throw OpsError("'$k' is missing")

  /**
   * Names of the tools that end or delete things, remove people, replace an earlier review, or
   * send invitations or copies to other people; every name here also appears in NAMES.
   */
  val DESTRUCTIVE = setOf(
    "collab_leave", "collab_class", "class_delete", "class_remove_student",
    "assignment_delete", "class_leave", "submission_review",
    "collab_invite", "doc_share_send", "doc_share_revoke"
  )
  /**
   * Holds every name in NAMES except collab_status, collab_leave and collab_class. The handlers of
   * these tools call api, Invitations or DocShares, or they open a session with CollabSession.host
   * or CollabSession.join.
   */
  val OPEN_WORLD = setOf(
    "collab_start", "collab_join",
    "list_classes", "class_create", "class_update", "class_delete", "class_remove_student",
    "assignment_create", "assignment_delete", "list_submissions", "submission_open",
    "submission_review", "class_join", "list_my_assignments", "assignment_open",
    "assignment_submit", "class_leave", "collab_invite", "collab_invitations",
    "list_invitations", "invitation_answer", "doc_share_send", "doc_shares_sent",
    "doc_share_revoke", "doc_shares_received", "doc_share_open"
  )

  /**
   * All 29 tool names, in the same order in which tools() builds them; keep this set in step with
   * that list and with the two category sets above.
   */
  val NAMES = setOf(
    "collab_start", "collab_join", "collab_status", "collab_leave", "collab_class",
    "list_classes", "class_create", "class_update", "class_delete", "class_remove_student",
    "assignment_create", "assignment_delete", "list_submissions", "submission_open",
    "submission_review", "class_join", "list_my_assignments", "assignment_open",
    "assignment_submit", "class_leave", "collab_invite", "collab_invitations",
    "list_invitations", "invitation_answer", "doc_share_send", "doc_shares_sent",
    "doc_share_revoke", "doc_shares_received", "doc_share_open"
  )

  /**
   * Builds a new list on each call. The extra true after the schema is passed only by the tools
   * that read without changing anything: collab_status, list_classes, list_submissions,
   * list_my_assignments, collab_invitations, list_invitations, doc_shares_sent and
   * doc_shares_received.
   */
  fun tools(): List<McpTool> = listOf(

    // ================= live collaboration =================

    McpTool(
      "collab_start",
      "Start collaboration",
      "Host a live session on the project open in the Jointo editor: others join with " +
        "the 6-digit code (same network, or internet when signed in). mode auto|lan|remote; " +
        "class_mode = teacher controls.",
      S.obj(
        "mode" to S.str("", listOf("auto", "lan", "remote")),
        "class_mode" to S.bool(""),
        "nickname" to S.str("your name in the session")
      )
    ) { s, a ->
      if (Collab.session != null) throw OpsError("a session is already running (collab_status / collab_leave)")
      // The session is hosted on the live editor instance, so the open editor must show exactly
      // the resolved project and must not be frozen; a project that is only stored is not enough.
      val pid = McpTools.projectOf(s)
      val ed = OpsHub.editor?.takeIf { it.project.id == pid && !it.frozen }
        ?: throw OpsError("open the project in the Jointo editor first (open_project)")
      // The nickname is cut to 40 characters and falls back to CollabIdentity.nick when absent.
      // getOrThrow runs inside net, so a failed Result becomes "collab_start failed: …" unless it
      // already holds an OpsError.
      val sess = net("collab_start") {
        CollabSession.host(
          ed, mode(a),
          A.bool(a, "class_mode") == true,
          A.str(a, "nickname")?.take(40) ?: CollabIdentity.nick
        ).getOrThrow()
      }
      // statusJson reads session state, so it runs on the EDT, and "ok" is added after the status
      // fields.
      McpResult.json(edt { statusJson(sess) }.put("ok", true))
    },

    McpTool(
      "collab_join",
      "Join collaboration",
      "Join a live session by its 6-digit code with a nickname; the shared project opens " +
        "in the Jointo editor. mode auto (same network first) | lan | remote.",
      S.obj(
        "code" to S.str("6 digits"),
        "nickname" to S.str(""),
        "mode" to S.str("", listOf("auto", "lan", "remote")),
        required = listOf("code", "nickname")
      )
    ) { _, a ->
      if (Collab.session != null) throw OpsError("a session is already running (collab_leave first)")
      // Non-digits are removed before the length check, so "123 456" or "123-456" is accepted as
      // 123456, while "12345" fails the check below.
      val code = A.str(a, "code")!!.filter { it.isDigit() }
      if (code.length != 6) throw OpsError("'code' must be 6 digits")
      // The nickname is trimmed, then cut to 40 characters, as in collab_start.
      val nickname = A.str(a, "nickname")?.trim()?.take(40) ?: throw OpsError("'nickname' is missing")
      // The join uses the same mode parsing and Result unwrapping as collab_start, so a join
      // failure reads "collab_join failed: …".
      val sess = net("collab_join") { CollabSession.join(code, nickname, mode(a)).getOrThrow() }
      McpResult.json(edt { statusJson(sess) }.put("ok", true))
    },

    McpTool(
      "collab_status",
      "Collaboration status",
      "The running session: code, invite link, status, my role, class-mode state and " +
        "members (uid, nick, role, online).",
      S.obj(),
      true
    ) { _, _ ->
      val s = Collab.session
      // Collab.session is read once into s. With no session the reply is only running:false;
      // otherwise it is the full status plus running:true.
      McpResult.json(s?.let { edt { statusJson(it) }.put("running", true) } ?: JSONObject().put("running", false))
    },

    McpTool(
      "collab_leave",
      "Leave / end collaboration",
      "Leave the session (host: ends it for everyone). save_copy keeps a copy of the " +
        "shared project in your projects.",
      S.obj("save_copy" to S.bool(""))
    ) { _, a ->
      val s = session()
      // The copy is saved before the session ends, while the shared project is still available. A
      // null copy aborts the tool with an OpsError before end() runs, so the session keeps
      // running.
      val copy = if (A.bool(a, "save_copy") == true) edt { s.saveCopy() }
        ?: throw OpsError("the copy could not be saved") else null
      // The session ends in every case, whether or not a copy was asked for.
      edt { s.end() }
      // ended mirrors isHost, since a host leaving ends the session for everyone while a guest
      // only leaves it. copy_project_id is null when no copy was requested.
      McpResult.json(JSONObject().put("ok", true).put("ended", s.isHost).put("copy_project_id", copy?.id ?: JSONObject.NULL))
    },

    McpTool(
      "collab_class",
      "Class controls",
      "Host / teacher controls: class_mode on/off, lock_all (pause everyone's editing), " +
        "follow_me (\"look at my screen\"), role {uid, role editor|viewer|student}, kick (uid), template " +
        "(project id sent to everyone or to 'to' uid).",
      S.obj(
        "class_mode" to S.bool(""),
        "lock_all" to S.bool(""),
        "follow_me" to S.bool(""),
        "role" to S.obj(
          "uid" to S.str(""),
          "role" to S.str("", listOf("editor", "viewer", "student")),
          required = listOf("uid", "role")
        ),
        "kick" to S.str("member uid"),
        "template" to S.str("project id or name to distribute"),
        "to" to S.str("only this member uid")
      )
    ) { _, a ->
      val s = session()
      // g is the same session, kept only after the host check; all class controls below act on it.
      val g = s.takeIf { it.isHost } ?: throw OpsError("only the host can use class controls")
      // Only a completely empty argument object is rejected here.
      if (a.length() == 0) throw OpsError("nothing to change")
      // The template is resolved before the session is touched. It is tried first as a project id
      // via load, then as a case-insensitive match on project names from the stored list. An
      // unknown value therefore fails before any change is made.
      val template = A.str(a, "template")?.let { needle ->
        OpsHub.store.load(needle) ?: OpsHub.store.list().firstOrNull { p -> p.name.equals(needle, true) }
        ?: throw OpsError("project '$needle' not found")
      }
      // All changes run in one EDT block, in this order: class flags, role, kick, template. An
      // OpsError part-way through, such as an unknown member, leaves the earlier changes already
      // applied.
      edt {
        val c = g.cls
        // setClass takes all three flags together, so a flag that is not passed keeps its current
        // value from g.cls. For example, only lock_all:true while class mode is on and follow is
        // off sends (true, true, false).
        if (a.has("class_mode") || a.has("lock_all") || a.has("follow_me"))
          g.setClass(A.bool(a, "class_mode") ?: c.on, A.bool(a, "lock_all") ?: c.locked, A.bool(a, "follow_me") ?: c.follow)
        // member() refuses the caller's own uid, so the host cannot change its own role through
        // this path.
        a.optJSONObject("role")?.let { ro ->
          val uid = member(g, A.str(ro, "uid")!!).uid
          val role = A.str(ro, "role")!!
          // The role is checked against the same three values the schema lists before setRole is
          // called.
          if (role !in setOf("editor", "viewer", "student")) throw OpsError("role must be editor, viewer or student")
          g.setRole(uid, role)
        }
        // The kick target must be a current member other than the host, as member() checks.
        A.str(a, "kick")?.let { g.kick(member(g, it).uid) }
        // With 'to' the template goes only to that member; otherwise null is passed as the
        // recipient. 'to' has no effect when no template is given.
        template?.let { g.sendTemplate(it, A.str(a, "to")?.let { uid -> member(g, uid).uid }) }
      }
      Thread.sleep(120) // brief pause before reading back the status
      // The status is read back on the EDT after the pause, so it can show the changes that were
      // just made.
      McpResult.json(edt { statusJson(g) }.put("ok", true))
    },

    // ================= classes & classrooms (CollabApi) =================

    McpTool(
      "list_classes",
      "List classes",
      "Teacher: my classes (code, student / assignment counts); with class_id the class " +
        "detail with students and assignments.",
      S.obj("class_id" to S.int("")),
      true
    ) { _, a ->
      A.int(a, "class_id")?.toLong()?.let { cid ->
        McpResult.json(classJson(net("list_classes") { api.classDetail(cid) }, detail = true))
      } ?: run {
        // This branch is reached only when class_id is absent, and each class is rendered as a
        // summary without detail.
        val list = net("list_classes") { api.classes() }
        McpResult.json(JSONObject().put("classes", JSONArray().also { arr -> list.forEach { arr.put(classJson(it, false)) } }))
      }
    },

    McpTool(
      "class_create",
      "Create class",
      "Teacher: create a persistent class; students join with its code (class_join). " +
        "Max 30 classes.",
      S.obj("name" to S.str("max 80 chars"), required = listOf("name"))
    ) { _, a ->
      val c = net("class_create") { api.createClass(A.str(a, "name")!!.trim()) }
      // The name is trimmed before the call, and the created class is returned in summary form.
      McpResult.json(classJson(c, false).put("ok", true))
    },

    McpTool(
      "class_update",
      "Update class",
      "Teacher: rename a class and / or give it a new join code (the old code stops working).",
      S.obj(
        "class_id" to S.int(""),
        "name" to S.str(""),
        "new_code" to S.bool(""),
        required = listOf("class_id")
      )
    ) { _, a ->
      val cid = id(a, "class_id")
      // c holds the latest API result. When both steps run, the class returned by newClassCode,
      // the later call, is the one reported.
      var c: ApiClass? = null
      A.str(a, "name")?.let { n -> c = net("class_update") { api.renameClass(cid, n.trim()) } }
      // Only new_code:true triggers a new code; false or absent skips this step.
      if (A.bool(a, "new_code") == true) c = net("class_update") { api.newClassCode(cid) }
      // If neither a name nor new_code:true was given, c is still null, and this error is raised
      // without any API call.
      val ok = c ?: throw OpsError("pass 'name' and / or new_code: true")
      McpResult.json(classJson(ok, false).put("ok", true))
    },

    McpTool(
      "class_delete",
      "Delete class",
      "Teacher: delete a class with its assignments and submissions. Cannot be undone.",
      S.obj("class_id" to S.int(""), required = listOf("class_id"))
    ) { _, a ->
      val cid = id(a, "class_id")
      // The result of deleteClass is not used; success is reported with the id that was passed in.
      net("class_delete") { api.deleteClass(cid) }
      McpResult.json(JSONObject().put("ok", true).put("deleted", cid))
    },

    McpTool(
      "class_remove_student",
      "Remove student",
      "Teacher: remove a student from a class (student ids: list_classes with class_id).",
      S.obj("class_id" to S.int(""), "student_id" to S.int(""), required = listOf("class_id", "student_id"))
    ) { _, a ->
      val cid = id(a, "class_id")
      val sid = id(a, "student_id")
      net("class_remove_student") { api.removeStudent(cid, sid) }
      // The reply echoes the student id that was removed, not the class id.
      McpResult.json(JSONObject().put("ok", true).put("removed", sid))
    },

    McpTool(
      "assignment_create",
      "Create assignment",
      "Teacher: new assignment in a class; starter_project (id or name) is uploaded as " +
        "the students' starting project. due = YYYY-MM-DD (end of day).",
      S.obj(
        "class_id" to S.int(""),
        "title" to S.str(""),
        "description" to S.str(""),
        "due" to S.str("YYYY-MM-DD"),
        "starter_project" to S.str("project id or name"),
        required = listOf("class_id", "title")
      )
    ) { s, a ->
      val cid = id(a, "class_id")
      // The starter project is resolved before the network call, by id or name through McpProject.
      val starter = A.str(a, "starter_project")?.let { McpProject.project(s, it) }
      val due = A.str(a, "due") ?: ""
      // A blank due means no due date. Any other value must parse as an ISO local date after
      // trimming, so text like "31/12" is rejected.
      if (due.isNotBlank() && runCatching { LocalDate.parse(due.trim()) }.isFailure)
        throw OpsError("'due' must be YYYY-MM-DD")
      val asg = net("assignment_create") {
        // Creation goes through ClassActions with the api client, the due text and the optional
        // starter, inside net.
        ClassActions.createAssignment(
          api, cid, A.str(a, "title")!!, A.str(a, "description"), due, starter
        )
      }
      McpResult.json(assignmentJson(asg).put("ok", true))
    },

    McpTool(
      "assignment_delete",
      "Delete assignment",
      "Teacher: delete an assignment with its submissions. Cannot be undone.",
      S.obj("assignment_id" to S.int(""), required = listOf("assignment_id"))
    ) { _, a ->
      val aid = id(a, "assignment_id")
      // As with class_delete, the id that was passed is echoed back once the call returns without
      // error.
      net("assignment_delete") { api.deleteAssignment(aid) }
      McpResult.json(JSONObject().put("ok", true).put("deleted", aid))
    },

    McpTool(
      "list_submissions",
      "List submissions",
      "Teacher: submissions of an assignment (student, note, time, late, feedback, " +
        "score, preview link).",
      S.obj("assignment_id" to S.int(""), required = listOf("assignment_id")),
      true
    ) { _, a ->
      val (asg, list) = net("list_submissions") { api.submissions(id(a, "assignment_id")) }
      // submissions returns a pair of the assignment and its submissions, and both are rendered
      // with the shared helpers.
      McpResult.json(
        JSONObject().put("assignment", assignmentJson(asg))
          .put("submissions", JSONArray().also { arr -> list.forEach { arr.put(submissionJson(it)) } })
      )
    },

    McpTool(
      "submission_open",
      "Open submission",
      "Teacher: download a student's submitted project into my projects (named " +
        "\"<student> · <project>\") and select it.",
      S.obj("assignment_id" to S.int(""), "submission_id" to S.int(""), required = listOf("assignment_id", "submission_id"))
    ) { s, a ->
      val sid = id(a, "submission_id")
      // There is no single-submission lookup: the whole submission list of the given assignment is
      // fetched and searched by id, so the submission must belong to that assignment_id.
      val sub = net("submission_open") { api.submissions(id(a, "assignment_id")).second }
        .find { it.id == sid } ?: throw OpsError("submission $sid not found (list_submissions)")
      // A submission without a project file cannot be opened, for example when only a note was
      // handed in.
      val file = sub.project ?: throw OpsError("submission $sid has no project file")
      val p = net("submission_open") {
        // The import is named from the student's nickname and the project name. For example,
        // nickname "Lion" and project "Robot" give "Lion · Robot"; with no student the name starts
        // with " · ".
        ClassActions.importRemote(api, file.url) { p -> "${sub.student?.nickname ?: ""} · ${p.name}" }
      }
      // The imported project becomes the selected project of s.
      s.projectId = p.id
      McpResult.json(JSONObject().put("ok", true).put("project_id", p.id).put("name", p.name))
    },

    McpTool(
      "submission_review",
      "Review submission",
      "Teacher: give feedback and / or a score (0–100) to a submission; replaces the " +
        "previous review.",
      S.obj(
        "submission_id" to S.int(""),
        "feedback" to S.str(""),
        "score" to S.int("0–100", 0),
        required = listOf("submission_id")
      )
    ) { _, a ->
      val score = A.int(a, "score")?.also { if (it !in 0..100) throw OpsError("'score' must be 0–100") }
      // A feedback value is taken as given, and an empty string still counts as feedback because
      // it is not null.
      val feedback = A.str(a, "feedback")
      // At least one of feedback or score is required; the score range was already checked above.
      if (feedback == null && score == null) throw OpsError("pass 'feedback' and / or 'score'")
      // The submission id is read inside net, but a missing id still surfaces with its own
      // message, because net rethrows OpsError unchanged.
      val x = net("submission_review") { api.review(id(a, "submission_id"), feedback, score) }
      McpResult.json(submissionJson(x).put("ok", true))
    },

    // ---- student side ----

    McpTool(
      "class_join",
      "Join class",
      "Student: join a class with the teacher's code and a nickname (no account or e-mail; " +
        "the enrolment stays on this computer).",
      S.obj("code" to S.str(""), "nickname" to S.str(""), required = listOf("code", "nickname"))
    ) { _, a ->
      val e = net("class_join") { api.joinClass(A.str(a, "code")!!, A.str(a, "nickname")!!) }
      // The enrolment returned by joinClass supplies the class name, the class id and the nickname
      // as stored.
      McpResult.json(
        JSONObject().put("ok", true).put("class", e.className)
          .put("class_id", e.classId).put("nickname", e.nickname)
      )
    },

    McpTool(
      "list_my_assignments",
      "My assignments",
      "Student: my class and its assignments with my submission (feedback, score) if any.",
      S.obj(),
      true
    ) { _, _ ->
      if (api.enrollment == null) throw OpsError("not enrolled in a class (class_join)")
      // studentClass returns the class and its assignments; each assignment can carry the
      // student's own submission as my_submission.
      val (c, list) = net("list_my_assignments") { api.studentClass() }
      McpResult.json(
        JSONObject().put("class", c.name).put("teacher", c.teacherName)
          .put("assignments", JSONArray().also { arr -> list.forEach { arr.put(assignmentJson(it)) } })
      )
    },

    McpTool(
      "assignment_open",
      "Open assignment starter",
      "Student: download an assignment's starter project into my projects (named after " +
        "the assignment) and select it.",
      S.obj("assignment_id" to S.int(""), required = listOf("assignment_id"))
    ) { s, a ->
      val aid = id(a, "assignment_id")
      // The assignment is looked up only in the student's own class list, so an id from another
      // class is reported as not found.
      val asg = net("assignment_open") { api.studentClass().second }
        .find { it.id == aid } ?: throw OpsError("assignment $aid not found (list_my_assignments)")
      val file = asg.starter ?: throw OpsError("assignment $aid has no starter project; start a new project instead")
      // The imported starter project is named after the assignment title.
      val p = net("assignment_open") { ClassActions.importRemote(api, file.url) { asg.title } }
      // The imported starter becomes the selected project of s, as in submission_open.
      s.projectId = p.id
      McpResult.json(JSONObject().put("ok", true).put("project_id", p.id).put("name", p.name))
    },

    McpTool(
      "assignment_submit",
      "Submit assignment",
      "Student: submit a project (default selected) to an assignment as a .jointo file; " +
        "preview adds a short MP4 (max 25 MB); note for the teacher. Resubmitting replaces it.",
      S.obj(
        "assignment_id" to S.int(""),
        "project" to S.str("project id or name"),
        "preview" to S.bool(""),
        "note" to S.str("max 500 chars"),
        required = listOf("assignment_id")
      )
    ) { s, a ->
      if (api.enrollment == null) throw OpsError("not enrolled in a class (class_join)")
      // When 'project' is absent, null is passed on to McpProject.project, which the description
      // says means the selected project.
      val p = McpProject.project(s, A.str(a, "project"))
      val sub = net("assignment_submit") {
        // A preview is requested only for an explicit true, and the note is cut to 500 characters.
        ClassActions.submit(api, id(a, "assignment_id"), p, A.bool(a, "preview") == true, A.str(a, "note")?.take(500))
      }
      McpResult.json(submissionJson(sub).put("ok", true))
    },

    McpTool(
      "class_leave",
      "Leave class",
      "Student: leave my class (my enrolment on this computer is removed).",
      S.obj()
    ) { _, _ ->
      if (api.enrollment == null) throw OpsError("not enrolled in a class")
      // If leaving fails on the server, the local enrolment is dropped anyway.
      runCatching { api.leaveClass() }.exceptionOrNull()?.let { api.forgetStudent() }
      // The reply is ok whether or not the server call succeeded.
      McpResult.json(JSONObject().put("ok", true))
    },

    // ================= invitations =================

    McpTool(
      "collab_invite",
      "Invite people to the live session",
      "Host: invite students from my classes (student ids from list_classes with " +
        "class_id) and / or people by e-mail. People with a Jointo account get an in-app notification " +
        "and an e-mail; others get an e-mail with the join code. Needs a session started with Internet " +
        "on while signed in.",
      S.obj(
        "students" to S.arr(S.int(""), "student ids from my classes"),
        "emails" to S.arr(S.str(""), "e-mail addresses")
      )
    ) { _, a ->
      val s = session()
      // Only the host may invite; a guest in the same session is refused before any list is read.
      if (!s.isHost) throw OpsError("only the host can invite")
      // Invitations need an internet ("remote") session.
      if (!s.remote) throw OpsError("the session runs on the local network only; start it with Internet on (mode auto or remote) while signed in to invite people")
      // Student entries are read with getLong, so an entry that is not numeric throws here, before
      // net is reached.
      val students = a.optJSONArray("students")?.let { arr -> (0 until arr.length()).map { arr.getLong(it) } }.orEmpty()
      // Addresses are trimmed and blank ones dropped before the checks below, so ["", " "] counts
      // as no e-mails.
      val emails = a.optJSONArray("emails")?.let { arr -> (0 until arr.length()).map { arr.getString(it).trim() }.filter { e -> e.isNotEmpty() } }.orEmpty()
      if (students.isEmpty() && emails.isEmpty()) throw OpsError("pass 'students' and / or 'emails'")
      // Each list has its own limit, so 41 student ids fail even when no e-mails are given.
      if (students.size > 40 || emails.size > 10) throw OpsError("at most 40 students and 10 e-mails per call")
      // invite returns the created invitations and a list of failures; the failures are passed
      // back as a JSON array.
      val (invited, failed) = net("collab_invite") { api.invite(s.code, students, emails) }
      McpResult.json(
        JSONObject().put("ok", true)
          .put("invitations", JSONArray().also { arr -> invited.forEach { arr.put(invitationJson(it)) } })
          .put("failed", JSONArray(failed))
      )
    },

    McpTool(
      "collab_invitations",
      "Session invitations",
      "Host: everyone invited to the running live session and their status (pending, " +
        "accepted, declined, revoked, expired).",
      S.obj(),
      true
    ) { _, _ ->
      val s = session()
      // Invitations exist only for internet sessions, so a local-network session is refused before
      // any API call.
      if (!s.remote) throw OpsError("the session runs on the local network only; invitations need a session started with Internet on")
      // The running session's code identifies which invitations to list.
      val list = net("collab_invitations") { api.roomInvitations(s.code) }
      McpResult.json(JSONObject().put("invitations", JSONArray().also { arr -> list.forEach { arr.put(invitationJson(it)) } }))
    },

    McpTool(
      "list_invitations",
      "My invitations",
      "Invitee: pending collaboration invitations sent to my Jointo account or to my " +
        "class enrolment on this computer.",
      S.obj(),
      true
    ) { _, _ ->
      val (list, _) = Invitations.fetch(api) ?: throw OpsError("could not load invitations (check the connection)")
      // The second value from Invitations.fetch is not needed here; invitation_answer uses it.
      McpResult.json(JSONObject().put("invitations", JSONArray().also { arr -> list.forEach { arr.put(invitationJson(it)) } }))
    },

    McpTool(
      "invitation_answer",
      "Answer invitation",
      "Invitee: accept or decline a pending invitation (id from list_invitations). " +
        "Accepting returns the session code; join with collab_join (the host still approves).",
      S.obj(
        "id" to S.int("invitation id"),
        "accept" to S.bool("true accept, false decline"),
        required = listOf("id", "accept")
      )
    ) { _, a ->
      val iid = id(a, "id")
      // Invitations.fetch returns null on failure, which is reported as a connection hint rather
      // than through net.
      val (list, student) = Invitations.fetch(api) ?: throw OpsError("could not load invitations (check the connection)")
      // Only an id in the currently open list can be answered, so an expired or already answered
      // invitation fails here.
      if (list.none { it.id == iid }) throw OpsError("invitation $iid not found or no longer open (list_invitations)")
      // The third argument is whether iid is in the student value returned by fetch. accept is
      // true only for an explicit true; any other value declines.
      val x = net("invitation_answer") { api.answerInvitation(iid, A.bool(a, "accept") == true, iid in student) }
      McpResult.json(invitationJson(x).put("ok", true))
    },

    // ================= shared copies =================

    McpTool(
      "doc_share_send",
      "Share a copy with people",
      "Send a copy of a project (project_id) or a document / presentation (document_id) " +
        "to students from my classes and / or e-mail addresses; they get a notification and an e-mail. " +
        "Link valid 30 days.",
      S.obj(
        "project_id" to S.str(""),
        "document_id" to S.str(""),
        "students" to S.arr(S.int(""), "student ids from my classes"),
        "emails" to S.arr(S.str(""), "e-mail addresses"),
        "message" to S.str("optional note, up to 500 characters")
      )
    ) { _, a ->
      val pid = A.str(a, "project_id")
      val did = A.str(a, "document_id")
      // Exactly one source is allowed: passing both ids, or neither, fails this equality check.
      if ((pid == null) == (did == null)) throw OpsError("pass exactly one of 'project_id' or 'document_id'")
      val students = a.optJSONArray("students")?.let { arr -> (0 until arr.length()).map { arr.getLong(it) } }.orEmpty()
      val emails = a.optJSONArray("emails")?.let { arr -> (0 until arr.length()).map { arr.getString(it).trim() }.filter { e -> e.isNotEmpty() } }.orEmpty()
      // The recipient rules match collab_invite: blank addresses are dropped, at least one
      // recipient is needed, and the limits are 40 students and 10 e-mails.
      if (students.isEmpty() && emails.isEmpty()) throw OpsError("pass 'students' and / or 'emails'")
      if (students.size > 40 || emails.size > 10) throw OpsError("at most 40 students and 10 e-mails per call")
      // A project id is looked up in the project store and a document id in DocStore; either
      // result is wrapped as a ShareTarget.
      val target = if (pid != null) {
        val p = OpsHub.store.load(pid) ?: throw OpsError("project '$pid' not found")
        ShareTarget.project(p)
      } else {
        val dp = DocStore.load(did!!) ?: throw OpsError("document '$did' not found")
        ShareTarget.doc(dp)
      }
      // Packing also runs inside net, so a packing failure is reported as "doc_share_send failed:
      // …".
      val (sh, failed) = net("doc_share_send") {
        val file = target.pack()
        // The packed file only exists for the upload, and finally deletes it whether shareDoc
        // succeeds or throws.
        try {
          api.shareDoc(file, target.title, target.kind, A.str(a, "message"), students, emails)
        } finally {
          file.delete()
        }
      }
      // failed lists the recipients the share could not reach, next to the share that was created.
      McpResult.json(docShareJson(sh).put("ok", true).put("failed", JSONArray(failed)))
    },

    McpTool(
      "doc_shares_sent",
      "Shares I sent",
      "Copies I shared with people and who opened them.",
      S.obj(),
      true
    ) { _, _ ->
      val list = net("doc_shares_sent") { api.sentDocShares() }
      // Each sent share includes its recipients with their individual status.
      McpResult.json(JSONObject().put("shares", JSONArray().also { arr -> list.forEach { arr.put(docShareJson(it)) } }))
    },

    McpTool(
      "doc_share_revoke",
      "Withdraw a share",
      "Withdraw a share I sent (id from doc_shares_sent): the file is deleted and " +
        "links stop working.",
      S.obj("id" to S.int("share id"), required = listOf("id"))
    ) { _, a ->
      val sid = id(a, "id")
      // The share id comes from doc_shares_sent, and only that id is echoed back.
      net("doc_share_revoke") { api.deleteDocShare(sid) }
      McpResult.json(JSONObject().put("ok", true).put("revoked", sid))
    },

    McpTool(
      "doc_shares_received",
      "Shared with me",
      "Projects, documents and presentations people shared with my account or class " +
        "enrolment.",
      S.obj(),
      true
    ) { _, _ ->
      val (list, _) = DocShares.fetch(api) ?: throw OpsError("could not load shares (check the connection)")
      // The second value from DocShares.fetch is not needed here; doc_share_open uses it.
      McpResult.json(JSONObject().put("shares", JSONArray().also { arr -> list.forEach { arr.put(docShareJson(it)) } }))
    },

    McpTool(
      "doc_share_open",
      "Open a shared copy",
      "Download a share (id from doc_shares_received) as my own copy; returns " +
        "project_id or document_id.",
      S.obj("id" to S.int("share id"), required = listOf("id"))
    ) { _, a ->
      val sid = id(a, "id")
      // DocShares.fetch returns null on failure, reported as a connection hint rather than through
      // net.
      val (list, student) = DocShares.fetch(api) ?: throw OpsError("could not load shares (check the connection)")
      // Only shares in the current received list can be opened, so a withdrawn or expired share
      // fails here.
      val sh = list.find { it.id == sid } ?: throw OpsError("share $sid not found or no longer available (doc_shares_received)")
      // The third argument is whether sid is in the student value returned by fetch.
      val copy = net("doc_share_open") { DocShares.fetchCopy(api, sh, sid in student) }
      // A DocProject copy is reported as document_id and a Project copy as project_id; any other
      // result yields only ok:true.
      McpResult.json(
        when (copy) {
          is DocProject -> JSONObject().put("document_id", copy.id).put("name", copy.name)
          is Project -> JSONObject().put("project_id", copy.id).put("name", copy.name)
          else -> JSONObject()
        }.put("ok", true)
      )
    }
  )

  // ---- shared views for invitations & shares ----

  private fun invitationJson(i: ApiInvitation) = JSONObject()
    .put("id", i.id).put("kind", i.kind).put("status", i.status)
    .put("name", i.name).put("code", i.roomCode).put("title", i.roomTitle)
    .put("host", i.hostName).put("expires_at", i.expiresAt)

  /**
   * Each recipient keeps its own id, kind, name and status, which is how a sender sees who opened
   * a copy.
   */
  private fun docShareJson(d: ApiDocShare) = JSONObject()
    .put("id", d.id).put("title", d.title).put("kind", d.docKind)
    .put("status", d.status).put("from", d.senderName).put("message", d.message)
    .put("size", d.size).put("expires_at", d.expiresAt)
    .put("recipients", JSONArray().also { arr ->
      d.recipients.forEach { r ->
        arr.put(JSONObject().put("id", r.id).put("kind", r.kind).put("name", r.name).put("status", r.status))
      }
    })

  /**
   * Matches by uid but never returns the caller's own entry, because the condition also requires
   * uid != s.me.uid. Role changes, kicks and template targets therefore cannot name oneself, and
   * the error points to collab_status for valid uids.
   */
  private fun member(s: CollabSession, uid: String): CollabMember =
    s.members.firstOrNull { it.uid == uid && uid != s.me.uid } ?: throw OpsError("member '$uid' not found (collab_status)")
}
