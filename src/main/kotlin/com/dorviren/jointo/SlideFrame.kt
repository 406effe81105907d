package com.dorviren.jointo

/**
 * Sunum karesi: "şu an ekranda görünen şey".
 *
 *   to          — varış durumu.
 *   from        — geçiş öncesi durum, null = yok.
 *   p           — geçiş ilerlemesi: 1 = yalnız [to], 0 = yalnız [from].
 *   transition  — kullanılan geçiş.
 *   blank       — boş perde, null = yok.
 */
class SlideFrame(
    val to: SlideState,
    val from: SlideState? = null,
    val p: Float = 1f,                 // 0=from → 1=to
    val transition: SlideTransition = SlideTransition.NONE,
    val blank: Int? = null
)
