/*
 * Builds a 36-frame chart demo on a blank landscape template. The template's frames are padded to
 * 36 and emptied. The first layer of each frame then gets copies of the same bar chart, donut
 * chart, title and source note, and a shake effect is added. Bubbles.migrate and Ids.ensure run
 * last, after all frames are filled.
 */
package com.dorviren.jointo

/** Çizelge tanıtım projesi: 36 kare, her karede aynı iki çizelge
 *  (çubuk + halka), başlık ve kaynak notu; üstüne sarsıntı efekti. */
object CanvacDemo {
    fun create(): Project {
        // Boş şablon, atmosferik sahne zemini.
        val p = Templates.create(
            TemplateKind.BLANK, tr("Çizelgeler ve erişilebilirlik"),
            Aspect.LANDSCAPE, fps = 12, bg = -2068,
            bgImage = "res:scene_meadow",
        )
        // This only adds frames. A template that already has more than 36 keeps them all.
        while (p.frames.size < 36) p.frames += p.newEmptyFrame()
        // Clears every layer, so any content from the template is removed before the charts are
        // added.
        for (f in p.frames) for (l in f.layers) l.clear()
        // Başlangıç çizelgeleri.
        val barSpec = ChartSpec.create(ChartType.BAR, title = tr("Haftalık satış"))
            .also { it.lang = "tr"; it.fmt.prefix = "₺" }
        // Centres the bar chart at 30% of the width and 52% of the height, then shrinks it to 78%
        // of its built size. The donut follows at 74% of the width.
        val bar = makeChartElement(p, barSpec, p.width * .30f, p.height * .52f)
            .also { it.w *= .78f; it.h *= .78f }
        val donutSpec = ChartSpec.create(ChartType.DONUT, title = tr("Malzeme"))
            .also { it.lang = "tr" }
        val donut = makeChartElement(p, donutSpec, p.width * .74f, p.height * .52f, scale = 1.6f)
            .also { it.w *= .78f; it.h *= .78f }
        // Başlık ve kaynak notu.
        val hero = TextEl(tr("Satışlar uçuşta!"), p.width / 2f, p.height * .12f,
            54f, 0xFFFFF3B0.toInt())
        val foot = TextEl(tr("Kaynak: mağaza kayıtları"), p.width / 2f,
            p.height * .94f, 13f, 0xFF2B2140.toInt())
        for (f in p.frames) {
            // Only copies are added to the layers; the original four elements are never placed in
            // any frame.
            f.layers[0].add(bar.copyElement())
            f.layers[0].add(donut.copyElement())
            f.layers[0].add(hero.copyElement())
            f.layers[0].add(foot.copyElement())
        }
        // Sarsıntı efekti.
        p.fx += Effect.create(FxKind.SHAKE, 1.5f, 2.6f)
            .also { it.amp = 28f; it.freq = 9f }
        Bubbles.migrate(p)
        Ids.ensure(p)
        return p
    }
}
