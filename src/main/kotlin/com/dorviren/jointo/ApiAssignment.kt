/*
 * Builds an assignment record from a server JSON object, including an optional starter file and an
 * optional submission.
 */
package com.dorviren.jointo

import org.json.JSONObject

class ApiAssignment(
    val id: Long,
    val classId: Long,
    val title: String,
    val description: String,
    val dueAt: String?,
    val starter: ApiFile?,
    val submissionCount: Int,
    val createdAt: String,
    val submission: ApiSubmission?
) {
    companion object {
        fun from(o: JSONObject) = ApiAssignment(
            id = o.optLong("id"),
            classId = o.optLong("class_id"),
            title = o.optString("title"),
            description = if (o.isNull("description")) "" else o.optString("description", ""),
            dueAt = if (o.isNull("due_at")) null
                else o.optString("due_at", "").ifEmpty { null },
            starter = ApiFile.from(o.optJSONObject("starter")),
            submissionCount = o.optInt("submission_count"),
            createdAt = o.optString("created_at"),
            submission = o.optJSONObject("submission")?.let { ApiSubmission.from(it) }
        )
    }
}
