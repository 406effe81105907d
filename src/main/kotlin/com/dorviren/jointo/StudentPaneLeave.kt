package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState

/**
 * Sınıftan çıkar. Sunucu hatası durumunda yerel öğrenci kaydını siler;
 * her durumda yeniden çizilmeyi tetikler.
 */
internal suspend fun leaveStudentClass(
    api: CollabApi,
    rev: MutableIntState,
) {
    // Even when the server call fails, the local student record is forgotten.
    io { api.leaveClass() }.onFailure { api.forgetStudent() }
    rev.intValue++
}
