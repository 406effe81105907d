package com.dorviren.jointo

import java.math.BigDecimal

/** Belgenin hesaplanmış toplamları. */
class DocTotals(
    val currency: DocCurrency,
    val subtotal: BigDecimal,      // indirim öncesi
    val discount: BigDecimal,
    val vat: List<Triple<BigDecimal, BigDecimal, BigDecimal>>,
    val vatTotal: BigDecimal,
    val grand: BigDecimal,         // ödenecek
    val lines: Int,                // hesaba katılan kalemler
) { val net: BigDecimal get() = subtotal - discount }
