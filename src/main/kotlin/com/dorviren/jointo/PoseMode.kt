/*
 * Lists the ways a dragged bone can be posed, each carrying a label and a hint text that are
 * passed through tr whenever read.
 */
package com.dorviren.jointo

// Poz modu: kemiğin nasıl döneceği
enum class PoseMode(private val tl: String, private val th: String) {
    CHAIN("Bağlı", "Kemiği çevir; alt kemikler onunla birlikte döner."),
    FREE("Bağımsız", "Kemiği çevir; alt kemikler kendi açısını korur."),
    IK("Uçtan çek", "Elin ya da ayağın ucunu sürükle; kol/bacak kendiliğinden bükülür."),
    PIN("Sabitle", "Bir eklem ucuna dokun: o nokta yerinde kalır, gövdeyi oynatınca kol/bacak kendiliğinden bükülür."),
    STRETCH("Esnet", "Kemiğin ucunu sürükle: kemik o yöne döner ve boyu uzar ya da kısalır; alt kemikler uçla birlikte kayar.");
    /**
     * Computed getter, so tr runs on every read, not once when the enum is created.
     */
    val label: String get() = tr(tl)
    val hint: String get() = tr(th)
}
