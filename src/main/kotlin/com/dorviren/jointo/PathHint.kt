package com.dorviren.jointo

/**
 * The on-canvas hint for drawing a path of [kind] in path mode, in the current language: what a
 * click and a drag do for that shape, and that Enter applies the path.
 */
fun pathHint(kind: PathKind): String = tr(
    when (kind) {
        PathKind.FREE -> "Varış noktasına tıkla ya da yolu sürükleyerek çiz · Enter uygula · Esc vazgeç"
        PathKind.CIRCLE -> "Dönme merkezine tıkla: nesne bu noktanın çevresinde döner. Merkezi sürükleyerek değiştir · Shift 15° · Enter uygula"
        PathKind.ELLIPSE -> "Merkeze tıkla, sonra pembe kare tutamaçlarla elipsi genişlet · Shift eşit yarıçap · Enter uygula"
        PathKind.ARC -> "Varış noktasına tıkla, ortadaki tutamaçla kavisi ayarla · Shift 15° · Enter uygula"
        PathKind.CURVE -> "Tıklayarak nokta ekle, sürükleyerek eğ (S biçimi için iki nokta yeter) · çift tık noktayı siler · Enter uygula"
    }
)
