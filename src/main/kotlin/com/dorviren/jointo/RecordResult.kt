package com.dorviren.jointo

import java.io.File

/**
 * Kayıt stüdyosunun çıktısı: ekran kaydı, kamera kareleri, anlatıcı pozları,
 * ses, süre, seçenekler ve duraklamalar.
 */
class RecordResult(
    val screen: File?,                 // ekran kaydı
    val screenStats: RecStats?,
    val camFrames: List<CamRec.Frame>, // yoksa boş
    val narratorPoses: List<Pose>,
    val narratorProject: Project?,     // anlatıcının temel projesi
    val voice: File?,
    val seconds: Double,
    val opts: RecOpts,
    val pauses: List<DoubleArray>
)
