package com.dorviren.jointo

import org.json.JSONObject

/** A student's hand-in for an assignment, with the teacher's feedback and score. */
class ApiSubmission(
    val id: Long,
    val assignmentId: Long,
    val student: ApiStudent?,
    val note: String,
    val project: ApiFile?,
    val preview: ApiFile?,
    val submittedAt: String,
    val late: Boolean,
    val feedback: String?,
    val score: Int?,
) {
    companion object {
        /**
         * Missing ids become 0 and a missing late flag false. isNull checks keep JSON null from
         * being read as text; feedback is null when the value is null, missing or empty, and score
         * is null until the submission is graded.
         */
        fun from(o: JSONObject) = ApiSubmission(
            id = o.optLong("id"),
            assignmentId = o.optLong("assignment_id"),
            student = o.optJSONObject("student")?.let { ApiStudent.from(it) },
            note = if (o.isNull("note")) "" else o.optString("note", ""),
            project = ApiFile.from(o.optJSONObject("project")),
            preview = ApiFile.from(o.optJSONObject("preview")),
            submittedAt = o.optString("submitted_at"),
            late = o.optBoolean("late"),
            feedback = if (o.isNull("feedback")) null
                else o.optString("feedback", "").ifEmpty { null },
            score = if (o.isNull("score")) null else o.optInt("score"),
        )
    }
}
