/*
 * Holds a chart's series names and labelled rows of Double values, and converts them to and from
 * JSON. fromJson reads a "series" string array and "rows" arrays shaped as [label, value...], then
 * normalize pads or trims every row to the series count. toJson writes the same shape back, so the
 * two round-trip. sample supplies starter data chosen by ChartType, with a one-series set for any
 * type not listed.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** Grafik verisi — seriler + satırlar. Değerler Double; boş hücre NaN. */
class ChartData(val series: MutableList<String>, val rows: MutableList<ChartRow>) {
    /**
     * Builds new series and row lists, and each row goes through its own copy(), so adding or
     * removing rows on the copy leaves this instance's lists unchanged.
     */
    fun copy() = ChartData(
        series.toMutableList(),
        rows.map { it.copy() }.toMutableList()
    )

    /**
     * Returns NaN for an out-of-range row or series index, the same as an empty cell; with 3 rows,
     * value(5, 0) is NaN.
     */
    fun value(r: Int, s: Int) = rows.getOrNull(r)?.v?.getOrNull(s) ?: Double.NaN

    /** Her satırı seri sayısına eşitle (import/parse sonrası). */
    fun normalize(): ChartData {
        // An empty series list gets one default name, so every row keeps at least one value slot
        // after normalizing.
        if (series.isEmpty()) series.add(tr("Seri 1"))
        rows.forEach { r ->
            while (r.v.size < series.size) r.v += Double.NaN
            while (r.v.size > series.size) r.v.removeAt(r.v.size - 1)
        }
        return this
    }

    /**
     * NaN and infinite cells are written as JSON null; other values go through round6, so
     * 2.0000001 is written as the Long 2 and 3.14159265 as 3.141593.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("series", JSONArray(series))
        .put("rows", JSONArray().also { a ->
            rows.forEach { r ->
                a.put(JSONArray().put(r.label).also { j ->
                    r.v.forEach { j.put(if (it.isNaN() || it.isInfinite()) JSONObject.NULL else round6(it)) }
                })
            }
        })

    companion object {
        /** 6 ondalığa yuvarla; tam sayıysa Long olarak yaz. */
        private fun round6(x: Double): Any { val r = Math.round(x * 1e6) / 1e6; return if (r == kotlin.math.floor(r) && kotlin.math.abs(r) < 1e15) r.toLong() else r }

        fun fromJson(o: JSONObject?): ChartData {
            // A null object yields the BAR sample rather than an empty chart.
            if (o == null) return sample(ChartType.BAR)
            val sa = o.optJSONArray("series")
            // A missing "series" array gives an empty list, which normalize then fills with one
            // default name.
            val series = buildList { for (i in 0 until (sa?.length() ?: 0)) add(sa!!.optString(i)) }.toMutableList()
            val ra = o.optJSONArray("rows")
            val rows = buildList {
                for (i in 0 until (ra?.length() ?: 0)) {
                    // Row entries that are not arrays are skipped.
                    val j = ra!!.optJSONArray(i) ?: continue
                    add(ChartRow(j.optString(0, ""), buildList {
                        // Index 0 holds the label, so values start at 1; null or non-numeric cells
                        // become NaN.
                        for (k in 1 until j.length()) add(if (j.isNull(k)) Double.NaN else j.optDouble(k, Double.NaN))
                    }.toMutableList()))
                }
            }.toMutableList()
            // Normalizing here makes every row's value count match the series count, even for
            // hand-edited JSON.
            return ChartData(series, rows).normalize()
        }

        fun sample(t: ChartType): ChartData = when (t) {
            ChartType.PIE, ChartType.DONUT -> ChartData(
                mutableListOf(tr("Pay")),
                mutableListOf(ChartRow(tr("Keçe"), mutableListOf(42.0)), ChartRow(tr("Kâğıt"), mutableListOf(28.0)), ChartRow(tr("Kumaş"), mutableListOf(18.0)), ChartRow(tr("Diğer"), mutableListOf(12.0)))
            )
            ChartType.LINE, ChartType.AREA -> ChartData(
                mutableListOf("2025", "2026"),
                mutableListOf(ChartRow(tr("Oca"), mutableListOf(12.0, 18.0)), ChartRow(tr("Şub"), mutableListOf(15.0, 22.0)),
                    ChartRow(tr("Mar"), mutableListOf(14.0, 27.0)), ChartRow(tr("Nis"), mutableListOf(19.0, 31.0)), ChartRow(tr("May"), mutableListOf(23.0, 36.5)))
            )
            // Each row holds an x/y pair with an empty label, x running from 1 to 8.
            ChartType.SCATTER -> ChartData(
                mutableListOf(tr("Saat"), tr("Puan")),
                (1..8).map { i -> ChartRow("", mutableListOf(i.toDouble(), listOf(52.0, 58.0, 61.0, 66.0, 64.0, 73.0, 79.0, 84.0)[i - 1])) }.toMutableList()
            )
            ChartType.GAUGE -> ChartData(
                mutableListOf(tr("Değer")),
                mutableListOf(ChartRow(tr("Memnuniyet"), mutableListOf(86.0)))
            )
            ChartType.PROGRESS -> ChartData(
                mutableListOf(tr("Değer")),
                mutableListOf(ChartRow(tr("Hedef"), mutableListOf(72.0)), ChartRow(tr("Bağış"), mutableListOf(45.0)))
            )
            // These three types share the same two-series quarterly data.
            ChartType.TABLE, ChartType.STACK, ChartType.HSTACK -> ChartData(
                mutableListOf(tr("Mağaza"), tr("Çevrim içi")),
                mutableListOf(ChartRow("Q1", mutableListOf(14.0, 6.0)), ChartRow("Q2", mutableListOf(17.0, 9.5)),
                    ChartRow("Q3", mutableListOf(15.0, 13.0)), ChartRow("Q4", mutableListOf(21.0, 18.0)))
            )
            else -> ChartData(
                mutableListOf(tr("Satış")),
                mutableListOf(ChartRow(tr("Pzt"), mutableListOf(12.0)), ChartRow(tr("Sal"), mutableListOf(19.0)), ChartRow(tr("Çar"), mutableListOf(15.5)),
                    ChartRow(tr("Per"), mutableListOf(24.0)), ChartRow(tr("Cum"), mutableListOf(31.0)))
            )
        }
    }
}
