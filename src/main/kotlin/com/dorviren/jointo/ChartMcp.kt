/*
 * Turns JSON tool arguments into chart specs and exposes two MCP tools. dataOf builds ChartData
 * from a csv string or a data object, and patch applies the optional fields of an argument object
 * onto an existing ChartSpec. add_chart parses data first, then builds a new spec inside an OpsHub
 * macro, creates and sizes the element and places it on a layer. check_accessibility runs
 * A11yCheck on a snapshot of the project and returns the report as JSON.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tools for charts (`add_chart`) and the accessibility audit
 * (`check_accessibility`), plus parsing and patching of chart arguments.
 */
object ChartMcp {

    // ===== parsing =====

    /** A chart's data from either `{series, rows}` or a `csv` / TSV string; null when neither is given. */
    internal fun dataOf(a: JSONObject): ChartData? {
        // When csv is present it wins: any data object in the same arguments is ignored.
        val csv = A.str(a, "csv")
        if (csv != null) {
            return ChartImport.fromText(csv)
                ?: throw OpsError("'csv' could not be parsed (header row + rows; ; , or tab separated)")
        }
        // Null here means "no data given", which patch treats as leaving spec.data unchanged.
        val d = a.optJSONObject("data") ?: return null
        // Without a series list a single series named "Value" is assumed.
        val series = d.optJSONArray("series") ?: JSONArray().put("Value")
        val rows = d.optJSONArray("rows")
            ?: throw OpsError("'data.rows' is missing ([[label, v1, v2…], …])")
        val lang = A.str(a, "lang") ?: I18n.lang.code
        // The dec flag is true for every language except en and goes only to parseNumber, so it
        // affects string cells but not JSON numbers.
        val dec = lang != "en"
        val parsed = ArrayList<ChartRow>()
        for (i in 0 until rows.length()) {
            val r = rows.optJSONArray(i)
                ?: throw OpsError("data.rows[$i] must be an array [label, values…]")
            // Index 0 is the label, so values start at 1; for example ["Jan", 12, null, "3"] gives
            // [12.0, NaN, parseNumber("3", dec)].
            val values = (1 until r.length()).map { k ->
                when (val v = r.opt(k)) {
                    // Both a missing slot and an explicit JSON null become NaN rather than
                    // failing.
                    null, JSONObject.NULL -> Double.NaN
                    is Number -> v.toDouble()
                    else -> ChartImport.parseNumber(v.toString(), dec)
                }
            }.toMutableList()
            // An empty row array yields the label "" with no values.
            parsed += ChartRow(r.opt(0)?.toString().orEmpty(), values)
        }
        // Rows that are all present but produce nothing still fail here, after the loop.
        if (parsed.isEmpty()) throw OpsError("'data.rows' is empty")
        // Series names are read with optString, so non-string entries become their text form; the
        // count need not match the value columns before normalize.
        val sList = (0 until series.length()).map { series.optString(it) }.toMutableList()
        return ChartData(sList, parsed).normalize()
    }

    // ===== patch =====

    internal fun patch(spec: ChartSpec, a: JSONObject, data: ChartData? = dataOf(a)) {
        // The data default argument is parsed before this line, so a bad csv throws before the
        // spec is touched, but a later check such as an unknown style throws after earlier fields
        // have already been set.
        A.str(a, "type")?.let { t ->
            spec.type = ChartType.of(t) ?: throw OpsError("unknown chart type '$t'")
        }
        if (data != null) spec.data = data
        A.str(a, "title")?.let { spec.title = it }
        A.str(a, "x_title")?.let { spec.xTitle = it }
        A.str(a, "y_title")?.let { spec.yTitle = it }
        A.str(a, "style")?.let {
            spec.style = ChartStyle.of(it) ?: throw OpsError("unknown style '$it'")
        }
        A.str(a, "palette")?.let {
            spec.palette = ChartPalette.of(it) ?: throw OpsError("unknown palette '$it'")
            // Picking a palette also clears spec.colors, dropping any per-series colours.
            spec.colors = null
        }
        A.str(a, "lang")?.let {
            // Only a code matching a Lang entry is stored; anything else throws.
            spec.lang = Lang.entries.find { l -> l.code == it }?.code
                ?: throw OpsError("unknown lang '$it'")
        }
        // Keys missing from number keep the spec's current values; for example {"suffix":"%"} on a
        // format with 2 decimals keeps 2 decimals and the existing prefix.
        a.optJSONObject("number")?.let { n ->
            spec.fmt = NumFmt(n.optInt("decimals", spec.fmt.decimals),
                n.optString("prefix", spec.fmt.prefix),
                n.optString("suffix", spec.fmt.suffix),
                n.optBoolean("percent", spec.fmt.percent))
        }
        A.num(a, "target")?.let { spec.target = it.toDouble() }
        A.bool(a, "legend")?.let { spec.legend = it }
        A.bool(a, "labels")?.let { spec.values = it }
        A.str(a, "card")?.let {
            // "none" is matched ignoring case and stores 0 as the card colour.
            spec.bg = if (it.equals("none", true)) 0
            else ChartSpec.parseColor(it) ?: throw OpsError("'card' must be \"#RRGGBB\" or \"none\"")
        }
    }

    // ===== tools =====

    fun tools(): List<McpTool> {
        // The description and the enums in the schema are built from the ChartType, ChartStyle,
        // ChartPalette and Lang entries.
        val addChart = McpTool("add_chart", "Add chart",
            "Animated felt chart (bars rise, pie slices open, line draws in). type: " +
                ChartType.entries.joinToString("|") { it.key } + ". data: " +
                "{\"series\":[\"2025\",\"2026\"],\"rows\":[[\"Jan\",12,18],[\"Feb\",15.5,22]]} " +
                "(scatter: first series is X; pie/donut/progress/gauge use the first value column) " +
                "— or csv: \"Month;Sales\\nJan;12,5\" (Turkish decimal comma ok). Optional: title, " +
                "x_title, y_title, style felt|flat, palette ${ChartPalette.entries.joinToString("|") { it.key }}, " +
                "number {decimals, prefix, suffix, percent}, lang (number format), target " +
                "(progress/gauge full value), card colour or \"none\", grow seconds " +
                "(0 = no entrance), x,y centre px, width px.",
            S.obj(*McpContent.props(
                "type" to S.str("chart type", ChartType.entries.map { it.key }),
                "data" to S.anyObj("{series:[…], rows:[[label, v…]…]}"),
                "csv" to S.str("CSV / TSV text instead of data"),
                "title" to S.str(""),
                "x_title" to S.str(""),
                "y_title" to S.str(""),
                "style" to S.str("", ChartStyle.entries.map { it.key }),
                "palette" to S.str("", ChartPalette.entries.map { it.key }),
                "number" to S.anyObj("{decimals, prefix, suffix, percent}"),
                "lang" to S.str("", Lang.entries.map { it.code }),
                "target" to S.num(""),
                "card" to S.str("card colour \"#RRGGBB\" or \"none\""),
                "legend" to S.bool(""),
                "labels" to S.bool("value labels"),
                "grow" to S.num("entrance seconds (default 1.2, 0 none)"),
                "x" to S.num(""), "y" to S.num(""),
                "width" to S.num("width px"),
                "alt" to S.str("alternative text")
            ), required = listOf("type"))
        ) { s, a ->
            val type = A.enumOf(ChartType.entries.toTypedArray(), A.str(a, "type"), "chart type") { listOf(it.key, it.name) }!!
            // Data is parsed outside the macro, so csv and row errors surface before any change is
            // made.
            val data = dataOf(a)
            val p = McpTools.projectOf(s)
            val r = OpsHub.macro(p, tr("Çizelge ekle")) { st ->
                val proj = st.project
                // A missing title becomes an empty string.
                val spec = ChartSpec.create(type, data, A.str(a, "title").orEmpty())
                A.str(a, "x_title")?.let { spec.xTitle = it }
                A.str(a, "y_title")?.let { spec.yTitle = it }
                A.str(a, "style")?.let {
                    spec.style = ChartStyle.of(it) ?: throw OpsError("unknown style '$it'")
                }
                A.str(a, "palette")?.let {
                    spec.palette = ChartPalette.of(it) ?: throw OpsError("unknown palette '$it'")
                }
                A.str(a, "lang")?.let {
                    spec.lang = Lang.entries.find { l -> l.code == it }?.code
                        ?: throw OpsError("unknown lang '$it'")
                }
                // Unlike patch, missing keys do not keep old values: decimals falls back to -1 and
                // prefix and suffix to empty, while percent keeps the new spec's default.
                a.optJSONObject("number")?.let { n ->
                    spec.fmt = NumFmt(n.optInt("decimals", -1),
                        n.optString("prefix", ""), n.optString("suffix", ""),
                        n.optBoolean("percent", spec.fmt.percent))
                }
                A.num(a, "target")?.let { spec.target = it.toDouble() }
                A.bool(a, "legend")?.let { spec.legend = it }
                A.bool(a, "labels")?.let { spec.values = it }
                A.str(a, "card")?.let {
                    spec.bg = if (it.equals("none", true)) 0
                    else ChartSpec.parseColor(it) ?: throw OpsError("'card' must be \"#RRGGBB\" or \"none\"")
                }
                // Without x and y the chart is centred in the project.
                val x = A.num(a, "x") ?: (proj.width / 2f)
                val y = A.num(a, "y") ?: (proj.height / 2f)
                // grow defaults to 1.2 seconds and is clamped to 0..30 before the element is made.
                val grow = A.num(a, "grow") ?: 1.2f
                val el = makeChartElement(proj, spec, x, y, grow.coerceIn(0f, 30f))
                val w = A.num(a, "width")
                // The height is scaled by the same factor as the width, so a 400×300 chart given
                // width 600 gets k = 1.5 and becomes 600×450; ChartBake.ensure runs after the
                // resize.
                if (w != null) { val k = w / el.w; el.w = w; el.h *= k; ChartBake.ensure(el) }
                val alt = A.str(a, "alt")
                if (alt != null) el.alt = alt
                // The layer index from layerFor is also used to report layer_id below.
                val li = McpContent.layerFor(proj, a, tr("Çizelge"), false)
                McpContent.place(proj, li, listOf(el), McpContent.range(proj, a))
                // The macro's result object reports ids, the rounded size and the row and series
                // counts of the final data.
                JSONObject().put("element_id", el.id).put("layer_id", proj.layers[li].id)
                    .put("width", McpTools.r1(el.w)).put("height", McpTools.r1(el.h))
                    .put("rows", spec.data.rows.size).put("series", spec.data.series.size)
            }
            // r.first and r.second from the macro are handed to done to build the tool result.
            McpTools.done(s, r.first, r.second)
        }

        val check = McpTool("check_accessibility", "Check accessibility",
            "Accessibility audit of the open project: text contrast (WCAG AA, or AAA with level), " +
                "tiny text, voice-over without captions, images without alt text, flashing " +
                "(> 3 flashes/s, measured from rendered frames), fast camera shake, chart colours " +
                "under colour blindness. Each finding has kind, severity, frame, element_id and a fix hint.",
            S.obj(
                "level" to S.str("", listOf("AA", "AAA")),
                "max_frames" to S.int("frames scanned for flashing (default 720)", 1)
            ), true
        ) { s, a ->
            val p = OpsHub.snapshot(McpTools.projectOf(s))
            // Any level other than AAA, matched ignoring case and including an absent one, audits
            // at AA. max_frames defaults to 720 and is clamped to 1..5000.
            val rep = A11yCheck.run(p,
                A.str(a, "level").equals("AAA", true),
                (A.int(a, "max_frames") ?: 720).coerceIn(1, 5000))
            McpResult.json(rep.toJson())
        }

        // Tools are returned in the order add_chart, then check_accessibility.
        return listOf(addChart, check)
    }
}
