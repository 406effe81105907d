/*
 * Passes the current and new password values to the cloud password change.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

internal suspend fun accountProfileChangePasswordError(
    cur: MutableState<String>,
    pass: MutableState<String>,
): String? = Cloud.changePassword(cur.value, pass.value)
