/*
 * Maps one class JSON object into an ApiClass; absent scalar keys give 0 or an empty string, and
 * roster entries go through the student and assignment factories.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** A teacher's class with its student roster and assignments. */
class ApiClass(
    val id: Long,
    val name: String,
    val code: String,
    val studentCount: Int,
    val assignmentCount: Int,
    val students: List<ApiStudent>,
    val assignments: List<ApiAssignment>,
    val teacherName: String,
) {
    companion object {
        /**
         * Absent students or assignments arrays become empty lists; an element that is not an
         * object makes getJSONObject throw, failing the whole parse.
         */
        fun from(o: JSONObject) = ApiClass(
            id = o.optLong("id"), name = o.optString("name"),                 code = o.optString("code"),
            studentCount = o.optInt("student_count"),                         assignmentCount = o.optInt("assignment_count"),
            students = o.optJSONArray("students")?.let { a -> (0 until a.length()).map { ApiStudent.from(a.getJSONObject(it)) } } ?: emptyList(),
            assignments = o.optJSONArray("assignments")?.let { a -> (0 until a.length()).map { ApiAssignment.from(a.getJSONObject(it)) } } ?: emptyList(),
            teacherName = o.optString("teacher_name", ""),
        )
    }
}
