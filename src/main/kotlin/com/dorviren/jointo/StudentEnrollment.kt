/*
 * Plain record pairing an enrollment token with student and class.
 */
package com.dorviren.jointo

class StudentEnrollment(
    val token: String,
    val studentId: Long,
    val nickname: String,
    val classId: Long,
    val className: String
)
