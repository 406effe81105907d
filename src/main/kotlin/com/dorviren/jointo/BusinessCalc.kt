package com.dorviren.jointo

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.TreeMap

/**
 * Belgenin toplamlarını TABLODAN hesaplar ve [DocTotals] olarak döner.
 *
 * MANTIK: Matrah = satırların (indirimsiz) ara toplamı; satır toplamı toplam
 * kolonundan ya da satır indirimi düşülmüş ara toplamdan gelir; Belge İndirimi
 * satır toplamlarının oranla kuruşlandırılmış değeridir; KDV = indirimli TABAN
 * üzerinden, oranlara göre gruplu; GENEL TOPLAM = indirimli taban + KDV.
 * Yuvarlama: nihai tutarlar kuruşa yuvarlanır.
 */
object BusinessCalc {
    fun totals(t: DocTable?, lang: String, cur: DocCurrency,
               docDiscountPct: BigDecimal = BigDecimal.ZERO,
               defaultVat: BigDecimal = BigDecimal(20)): DocTotals {
        // A missing table yields all-zero totals at scale 2 and zero lines.
        if (t == null) return DocTotals(cur, BigDecimal.ZERO.setScale(2), BigDecimal.ZERO.setScale(2), emptyList(),
                                        BigDecimal.ZERO.setScale(2), BigDecimal.ZERO.setScale(2), 0)
        val iQty = t.col("qty"); val iPrice = t.col("price")
        val iDisc = t.col("disc"); val iVat = t.col("vat"); val iTot = t.col("total")
        var gross = BigDecimal.ZERO.setScale(2)      // Matrah (indirimsiz ara toplam)
        var net = BigDecimal.ZERO.setScale(2)        // indirimli taban (KDV'nin dayanağı)
        val base = TreeMap<BigDecimal, BigDecimal>() // vatOranı → net taban (oran sıralı)
        var lines = 0
        for (r in t.rows.indices) {
            if (t.rows[r].header) continue
            val qty = if (iQty >= 0) TableCalc.num(t, r, iQty, lang) else BigDecimal.ONE
            val price = if (iPrice >= 0) TableCalc.num(t, r, iPrice, lang) else null
            // Rows whose price, or quantity when that column exists, do not parse are skipped and
            // not counted. Without a quantity column, quantity is 1.
            if (qty == null || price == null) continue
            lines++
            val lineGross = DocNum.r2(qty * price)
            // Toplam kolonu doluysa satır toplamı oradan gelir; yoksa satır
            // indirimi düşülmüş ara toplamdan hesaplanır.
            val disc = if (iDisc >= 0) TableCalc.num(t, r, iDisc, lang) ?: BigDecimal.ZERO else BigDecimal.ZERO
            // A parsed total cell wins over the discount. For example, qty 2, price 50 and disc 10
            // give 100.00 × 0.90 = 90.00.
            val lt = (if (iTot >= 0) TableCalc.num(t, r, iTot, lang) else null)
                     ?: DocNum.r2(lineGross * (BigDecimal.ONE - disc.divide(BigDecimal(100))))
            val vat = (if (iVat >= 0) TableCalc.num(t, r, iVat, lang) else null) ?: defaultVat
            gross += lineGross
            net += lt
            // Normalizes the rate so 20, 20.0 and 20.00 share one group. 20 strips to 2E+1, and
            // setScale(0) turns it back into 20.
            val key = vat.stripTrailingZeros().let { if (it.scale() < 0) it.setScale(0) else it }
            base[key] = (base[key] ?: BigDecimal.ZERO.setScale(2)) + lt
        }
        // Belge İndirimi (%x) — net tabandan, KDV'den ÖNCE; diğer gruplara
        // tabanlarıyla orantılı pay düşülür, kalan kuruş farkı en büyük
        // tabanlı gruptan düşülür; böylece payların toplamı indirime eşit olur.
        var docDisc = BigDecimal.ZERO.setScale(2)
        // Skipped when the discount is zero or negative, or when net is zero, since shares divide
        // by net.
        if (docDiscountPct.signum() > 0 && net.signum() != 0) {
            val sum = DocNum.r2((net * docDiscountPct).divide(BigDecimal(100)))
            docDisc = sum
            val keys = base.keys.toList()
            var remain = sum
            // On equal bases this picks the first entry in rate order.
            val dominant = base.entries.maxByOrNull { it.value }?.key
            for (k in keys) {
                if (k == dominant) continue
                // For example, a 10.00 discount and a 30.00 base out of a 100.00 net gives a 3.00
                // share.
                val share = DocNum.r2((sum * base[k]!!).divide(net, 10, RoundingMode.HALF_UP))
                base[k] = base[k]!! - share
                remain -= share
            }
            // The dominant group absorbs whatever remains, so the shares always add up exactly to
            // the discount.
            if (dominant != null) base[dominant] = base[dominant]!! - remain
        }
        val vats = base.entries.map { (rate, b) -> Triple(rate, b, DocNum.r2((b * rate).divide(BigDecimal(100)))) }
        val vatTotal = vats.fold(BigDecimal.ZERO.setScale(2)) { acc, x -> acc + x.third }
        val netAfter = vats.fold(BigDecimal.ZERO.setScale(2)) { acc, x -> acc + x.second }
        // The second field combines line discounts and the document discount.
        return DocTotals(cur, gross,
                         gross - netAfter,
                         vats, vatTotal, netAfter + vatTotal, lines)
    }

    fun totals(doc: DocProject): DocTotals {
        val cur = DocCurrency.of(doc.data.optString("currency", "TRY"))
        // The discount is parsed with "en" rules; unparsable text counts as zero.
        val disc = DocNum.parse(doc.data.optString("discount", "0"), "en") ?: BigDecimal.ZERO
        return totals(doc.byRole("items") as? DocTable, doc.lang, cur, disc)
    }
}
