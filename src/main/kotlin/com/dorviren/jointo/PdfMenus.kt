/*
 * Supplies the menu entries for each toolbar group as key and td-label pairs.
 */
package com.dorviren.jointo

object PdfMenus {
    /**
     * Any group other than tools, convert or protect, including an unknown name, gets the signing
     * list. The "-" keys with an empty label split a list into groups, so keys are not unique.
     */
    fun items(group:String):List<Pair<String,String>> = when(group){
        "tools" -> listOf(
            "watermark" to td("Filigran"),
            "headerfooter" to td("Üst / alt bilgi ve sayfa numarası"),
            "bates" to td("Bates numaralandırma"),
            "background" to td("Sayfa zemini"),
            "crop" to td("Sayfaları kırp"),
            "pagesize" to td("Sayfa boyutunu değiştir"),
            "-" to "",
            "compress" to td("Sıkıştır / küçült"),
            "flatten" to td("Düzleştir (yorum ve formlar)"),
            "properties" to td("Belge özellikleri"),
            "-" to "",
            "compare" to td("Dosyaları karşılaştır")
        )
        "convert" -> listOf(
            "toimages" to td("Görsele dönüştür (PNG / JPEG)"),
            "todocx" to td("Word'e dönüştür (DOCX)"),
            "totext" to td("Metne dönüştür (TXT)"),
            "-" to "",
            "imagestopdf" to td("Görsellerden PDF oluştur")
        )
        "protect" -> listOf(
            "encrypt" to td("Parolayla koru"),
            "decrypt" to td("Parolayı kaldır")
        )
        else -> listOf(
            "sign" to td("Sertifikayla imzala"),
            "verify" to td("İmzaları doğrula"),
            "createid" to td("Dijital kimlik oluştur")
        )
    }
}
