/*
 * Enumerates the states a collaboration session's connection can report.
 */
package com.dorviren.jointo

enum class CollabStatus { CONNECTING, LIVE, WAITING_HOST, RECONNECTING, ENDED, KICKED, FAILED }
