/*
 * Picks the cloud call for the mode, passes it the current field values, and returns that call's
 * string or null.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Seçilen kipe göre hesap isteğini gönderir; bulut yanıtını döner. */
internal suspend fun accountAuthSubmitError(
    authMode: AuthMode,
    email: MutableState<String>,
    pass: MutableState<String>,
    name: MutableState<String>,
): String? = when (authMode) {
    AuthMode.LOGIN -> Cloud.login(email.value, pass.value)
    // Only the name is trimmed here.
    AuthMode.REGISTER -> Cloud.register(name.value.trim(), email.value, pass.value)
    AuthMode.FORGOT -> Cloud.forgot(email.value)
}
