/*
 * Builds an invoice-like DocTable with a header row, two priced rows and a blank row. It checks
 * BusinessCalc.totals both with and without a document discount, and spells the grand total
 * through AmountWords.
 */
package com.dorviren.jointo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.math.BigDecimal

class BusinessTotalsTest {
    private fun row(vararg cells: String, header: Boolean = false) =
        DocRow(cells.map { DocCell(it) }.toMutableList(), header)

    @Test
    fun totalsAnInvoiceTableWithVatGroupsAndSpellsTheGrandTotal() {
        val t = DocTable()
        t.cols = mutableListOf(DocColumn("name"), DocColumn("qty", type = ColType.NUMBER),
            DocColumn("price", type = ColType.MONEY), DocColumn("vat", type = ColType.PERCENT))
        t.rows = mutableListOf(
            row("Ürün", "Adet", "Fiyat", "KDV", header = true),
            row("Kalem", "2", "100", "20"),
            row("Defter", "1", "50,50", "10"),
            row("boş satır", "", "", ""),
        )
        val tot = BusinessCalc.totals(t, "tr", DocCurrency.TRY)
        // The header row and the row with empty cells are not counted.
        assertEquals(2, tot.lines)
        // 2 × 100 + 1 × 50.50, with the cell "50,50" read using a decimal comma under "tr".
        assertEquals(BigDecimal("250.50"), tot.subtotal)
        // one group per rate, lowest rate first: 10% of 50.50 and 20% of 200.00
        assertEquals(listOf(BigDecimal("5.05"), BigDecimal("40.00")), tot.vat.map { it.third })
        // 5.05 + 40.00.
        assertEquals(BigDecimal("45.05"), tot.vatTotal)
        // 250.50 + 45.05.
        assertEquals(BigDecimal("295.55"), tot.grand)
        assertEquals("Yalnız iki yüz doksan beş TL elli beş Kr", AmountWords.say(tot.grand, DocCurrency.TRY, "tr"))

        // A 10% document discount comes off the base before VAT.
        val disc = BusinessCalc.totals(t, "tr", DocCurrency.TRY, BigDecimal(10))
        // 10% of 250.50.
        assertEquals(BigDecimal("25.05"), disc.discount)
        // 250.50 − 25.05. VAT on the reduced shares is 4.545, rounded to 4.55, plus 36.00, so the
        // grand total is 225.45 + 40.55.
        assertEquals(BigDecimal("225.45"), disc.net)
        // shares 5.05 (10% group) and 20.00 (20% group): VAT 4.55 + 36.00
        assertEquals(BigDecimal("266.00"), disc.grand)
    }
}
