/*
 * Three microphone failure states, with NONE meaning no failure.
 */
package com.dorviren.jointo

enum class MicFail {
    NONE,
    NO_DEVICE,
    UNAVAILABLE
}
