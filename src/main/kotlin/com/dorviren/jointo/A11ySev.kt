/*
 * Severity of a finding; key is the string written as "severity" in finding JSON.
 */
package com.dorviren.jointo

enum class A11ySev(val key: String) { ERROR("error"), WARN("warning"), INFO("info") }
