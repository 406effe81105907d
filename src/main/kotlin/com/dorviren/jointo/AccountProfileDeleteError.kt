/*
 * Requests cloud account deletion with cur's value and returns its result.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

internal suspend fun accountProfileDeleteError(cur: MutableState<String>): String? =
    Cloud.deleteAccount(cur.value)
