/*
 * Runs automated checks of the arrange features: the snap solver, align and distribute geometry,
 * grouping, locking, style copy, JSON round-trips and translations. Most scenarios use the
 * AlignDemo sample project and a live EditorState. run forces two ArrangePrefs switches, hands off
 * to runAll, and restores the switches in finally. runAll passes each named scenario to the
 * caller's check callback. Inside a scenario, each stdlib check(Boolean) throws
 * IllegalStateException with its message on the first false condition, and the lambda's last
 * string is the success summary. Every editor scenario builds a fresh project, so only the
 * ArrangePrefs switches are shared between scenarios.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF
import java.io.File
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Düzen özelliklerinin otomatik doğrulaması: akıllı yapışma çözücüsü, hizalama / dağıtma
 * geometrisi, grup düzeni (döndür, ölçekle, taşı, çift tık içeri gir, sırala),
 * kilitle / aç, stil kopyalama, JSON gidiş-dönüş ve çeviriler — gerçek proje nesneleriyle.
 */
object ArrangeSelfTest {

    /**
     * The default tolerance of 0.6 absorbs float rounding in snap and layout results. The
     * grouped-align check widens it to 1.
     */
    private fun near(a: Float, b: Float, eps: Float = 0.6f) = abs(a - b) <= eps

    /**
     * Measures elements the way the editor does, through EditorState.elementBounds, rather than
     * from raw element fields.
     */
    private fun box(e: Element, st: EditorState): RectF = st.elementBounds(e)

    /**
     * check receives a scenario label and a lambda that returns a summary string. What the
     * callback does with thrown exceptions is left to the caller.
     */
    fun run(outDir: File, check: (String, () -> String?) -> Unit) {
        // Testler kılavuzlar açık, tuvale göre kapalı varsayar; sonra eski değerlere dönülür.
        val gdOld = ArrangePrefs.guides
        val tcOld = ArrangePrefs.toCanvas
        ArrangePrefs.changeGuides(true)
        ArrangePrefs.changeToCanvas(false)
        // The finally block puts the user's previous switch values back even when a scenario
        // throws, so a failed run leaves the preferences as they were.
        try { runAll(outDir, check) } finally {
            ArrangePrefs.changeGuides(gdOld)
            ArrangePrefs.changeToCanvas(tcOld)
        }
    }

    private fun runAll(outDir: File, check: (String, () -> String?) -> Unit) {
        check("düzen: yapışma eşikleri (tuval, kenar, eşit aralık)") {
            val cv = Snap.Box(0f, 0f, 1000f, 1000f)
            // With a tolerance of 10 the snap threshold must be exactly 6, which is 0.6 ×
            // tolerance. The solves below pass 6 directly as the threshold.
            check(Snap.threshold(10f) == 6f) { "eşik katsayısı" }
            // Tuval ortası: merkez 504 → 500'e çekilir (dx = -4).
            val sc = Snap.solve(Snap.Box(454f, 100f, 554f, 160f), emptyList(), cv, 6f)
            // Besides dx, the result must report a vertical guide flagged as a canvas guide at x =
            // 500.
            check(near(sc.dx, -4f) &&
                sc.lines.any { it.vertical && it.canvas && near(it.pos, 500f) }) {
                "tuval ortası: dx=${sc.dx}"
            }
            // Eşiğin dışında: 7 birimlik sapma yapışmaz.
            val out = Snap.solve(Snap.Box(457f, 100f, 557f, 160f), emptyList(), cv, 6f)
            // The box spans 457..557, so its centre is 507, 7 units off the canvas centre. Exact
            // equality with 0 proves there is no partial pull, and no vertical guide may be
            // reported.
            check(out.dx == 0f && out.lines.none { it.vertical }) { "eşik dışı yapıştı: ${out.dx}" }
            // Eşik sınırı (6 birim) hâlâ yapışır.
            val edge = Snap.solve(Snap.Box(456f, 100f, 556f, 160f), emptyList(), cv, 6f)
            // The box spans 456..556, so its centre is 506 and the expected dx is 500 − 50 − 456 =
            // −6. A distance equal to the threshold still snaps, so the comparison is inclusive.
            check(near(edge.dx, 500f - 50f - 456f)) { "eşik sınırı: ${edge.dx}" }
            // Referans kutu: 200..300 × 300..400.
            val ref = Snap.Box(200f, 300f, 300f, 400f)
            // Yakın kenar: sol kenar 203 → 200 (dx = -3); dikeyde yapışma yok.
            val ob = Snap.solve(Snap.Box(203f, 597f, 263f, 657f), listOf(ref), null, 6f)
            // Vertically the box spans 597..657 and the reference spans 300..400. The nearest pair
            // is 597 against 400, which is 197 units apart, so dy must stay exactly 0.
            check(near(ob.dx, -3f) && ob.dy == 0f) { "kenar: ${ob.dx}, ${ob.dy}" }
            // Kılavuz iki kutuyu birlikte kapsar: 300..657.
            val vl = ob.lines.first { it.vertical && near(it.pos, 200f) }
            // The guide runs from the reference top at 300 to the moved box's bottom at 657, so
            // one line spans both boxes.
            check(near(vl.a, 300f) && near(vl.b, 657f)) { "kılavuz aralığı: ${vl.a}..${vl.b}" }
            // Birden fazla aday → en yakını kazanır.
            val two = Snap.solve(Snap.Box(202f, 500f, 302f, 560f), listOf(Snap.Box(150f, 300f, 300f, 400f)), null, 6f)
            // The only edge within 6 units is the box's right edge at 302 against the reference's
            // right edge at 300, which gives dx = −2.
            check(near(two.dx, -2f)) { "en yakın aday: ${two.dx}" }
            // Eşit aralık (yinele): 0–100 ile 200–300 arasındaki boşluk 100;
            // 395'teki kutu 400'e çekilir (+5).
            val a = Snap.Box(0f, 0f, 100f, 50f)
            val b = Snap.Box(200f, 0f, 300f, 50f)
            // The gap between a and b is 200 − 100 = 100. Repeating it after b's right edge at 300
            // gives 400, so the box at 395 moves by +5. Both reported gaps must be horizontal and
            // 100 wide.
            val rep = Snap.solve(Snap.Box(395f, 10f, 455f, 40f), listOf(a, b), null, 6f)
            check(near(rep.dx, 5f) && rep.gaps.size == 2 &&
                rep.gaps.all { it.horizontal && near(it.b - it.a, 100f) }) {
                "eşit aralık: dx=${rep.dx} gaps=${rep.gaps.map { it.b - it.a }}"
            }
            // Ortala: 0–100 ile 300–400 arasında 146'daki kutu 150'ye çekilir (+4), iki boşluk eşit.
            val bc = Snap.solve(Snap.Box(146f, 10f, 246f, 40f), listOf(a, Snap.Box(300f, 0f, 400f, 50f)), null, 6f)
            // The free span between 100 and 300 is 200 wide. Centring the 100-wide box leaves 50
            // on each side, so its left edge goes from 146 to 150, which is dx = +4.
            check(near(bc.dx, 4f) && bc.gaps.size == 2) { "ortalama: ${bc.dx}" }
            // Dikey eksen: üst kenar 303 → 300 (dy = -3).
            val vr = Snap.solve(Snap.Box(500f, 303f, 560f, 333f), listOf(ref), null, 6f)
            // Only the top edge snaps, so the guide reported at y = 300 is non-vertical.
            check(near(vr.dy, -3f) && vr.lines.any { !it.vertical && near(it.pos, 300f) }) { "dikey: ${vr.dy}" }
            "eşik = 0,6 × tolerans; tuval ortası, kenar, en yakın aday, eşit aralık (yinele / ortala), dikey eksen"
        }
        check("düzen: hizala / dağıt sonuç konumları") {
            val u = listOf(
                Snap.Box(10f, 10f, 50f, 30f),   // w 40, h 20
                Snap.Box(100f, 40f, 160f, 80f),  // w 60, h 40
                Snap.Box(300f, 0f, 320f, 100f)   // w 20, h 100
            )
            // The union of the three boxes has left edge 10 (first box), right edge 320 (third
            // box), top 0 and bottom 100 (third box).
            val ref = Align.bounds(u)
            check(near(ref.l, 10f) && near(ref.r, 320f) && near(ref.t, 0f) && near(ref.b, 100f)) { "birleşim" }
            // align returns one [dx, dy] offset pair per input box, in input order. LEFT must move
            // every left edge to 10 and leave dy at 0.
            val l = Align.align(u, AlignOp.LEFT, ref)
            check(u.indices.all { near(u[it].l + l[it][0], 10f) && l[it][1] == 0f }) { "sola" }
            val hc = Align.align(u, AlignOp.HCENTER, ref)
            // The union's horizontal centre is (10 + 320) / 2 = 165, and every box centre must
            // land there.
            check(u.indices.all { near(u[it].cx + hc[it][0], 165f) }) { "yatay orta" }
            val bt = Align.align(u, AlignOp.BOTTOM, ref)
            // BOTTOM moves each bottom edge to 100 and must leave dx at 0.
            check(u.indices.all { near(u[it].b + bt[it][1], 100f) && bt[it][0] == 0f }) { "alta" }
            // Yatay dağıt: uçlar (10, 320) yerinde; genişlik toplamı 120, boşluk (310-120)/2 = 95.
            val h = Align.distribute(u, true, null)!!
            // The offsets are applied with shift, and the results are sorted by left edge so the
            // checks read positions from left to right.
            val r = u.indices.map { u[it].shift(h[it][0], h[it][1]) }.sortedBy { it.l }
            check(near(r[0].l, 10f) && near(r[2].r, 320f)) { "uçlar kaydı" }
            check(near(r[1].l - r[0].r, 95f) && near(r[2].l - r[1].r, 95f)) {
                "boşluklar: ${r[1].l - r[0].r}, ${r[2].l - r[1].r}"
            }
            // Tuval yoksa en az üç birim gerekir; tuval de uç sayılır.
            check(Align.distribute(u.take(2), true, null) == null &&
                Align.distribute(u.take(2), true, Snap.Box(0f, 0f, 1000f, 1000f)) != null) { "en az birim" }
            // Tuvale göre dikey dağıt: üst, orta, alt (0..1000).
            val v = Align.distribute(u, false, Snap.Box(0f, 0f, 1000f, 1000f))!!
            // The heights sum to 20 + 40 + 100 = 160. With the ends pinned at 0 and 1000, each of
            // the two equal gaps works out to (1000 − 160) / 2 = 420.
            val rv = u.indices.map { u[it].shift(v[it][0], v[it][1]) }.sortedBy { it.t }
            check(near(rv[0].t, 0f) && near(rv[2].b, 1000f) &&
                near(rv[1].t - rv[0].b, rv[2].t - rv[1].b)) { "tuvale göre dikey" }

            // Editör entegrasyonu: gerçek projede tek adım geri alma + grup birimi.
            val p = AlignDemo.create()
            val st = EditorState(p, ProjectStore())
            st.tool = Tool.SELECT
            val layer = p.frames[0].layers[0]
            val cards = layer.take(3)
            st.selection = cards
            check(st.alignSelection(AlignOp.LEFT)) { "hizalanmadı" }
            // All three cards must end with their left edge at 120.
            check(cards.all { near(box(it, st).left, 120f) }) { "sola: ${cards.map { box(it, st).left }}" }
            st.undo()
            // A single undo must bring cards 1 and 2 back to 380 and 700, which proves the whole
            // alignment was recorded as one undo step.
            check(near(box(p.frames[0].layers[0][1], st).left, 380f) &&
                near(box(p.frames[0].layers[0][2], st).left, 700f)) { "geri alma tek adım değil" }

            // The elements are read again from the layer instead of reusing cards, so the
            // selection holds what the layer contains after undo.
            st.selection = p.frames[0].layers[0].take(3)
            check(st.distributeSelection(true)) { "dağıtılmadı" }
            val after = p.frames[0].layers[0].take(3).map { box(it, st) }.sortedBy { it.left }
            val g1 = after[1].left - after[0].right
            val g2 = after[2].left - after[1].right
            // Distribution must keep the outer edges at 120 and 840 and make the two inner gaps
            // equal.
            check(near(g1, g2) && near(after[0].left, 120f) && near(after[2].right, 840f)) {
                "dağıt: $after"
            }
            // Grup birimi: etiketi rozetle birlikte sola hizala; göreli konum korunur.
            val layer2 = p.frames[0].layers[0]
            // In the sample, the badge (a Part) and the label (a TextEl) share the group id
            // gdemo0001.
            val badge = layer2.first { it.group == "gdemo0001" && it is Part }
            val label = layer2.first { it.group == "gdemo0001" && it is TextEl } as TextEl
            // This centre offset is recorded so the check after aligning can prove the two members
            // moved together.
            val relBefore = box(label, st).centerX() - box(badge, st).centerX()
            // The group members are selected together with element 0. The group then aligns as one
            // unit: its joint left edge goes to 120 while the members keep their relative offset.
            st.selection = listOf(layer2[0], badge, label)
            check(st.alignSelection(AlignOp.LEFT)) { "grup hizalanmadı" }
            val groupLeft = minOf(box(badge, st).left, box(label, st).left)
            check(near(groupLeft, 120f, 1f) &&
                near(box(label, st).centerX() - box(badge, st).centerX(), relBefore)) {
                "grup birimi: $groupLeft"
            }
            // Tek nesne tuvale göre ortalanır.
            st.selection = listOf(layer2[2])
            // With a single element selected, HCENTER aligns against the canvas, so the element's
            // centre must land on 640.
            st.alignSelection(AlignOp.HCENTER)
            check(near(box(layer2[2], st).centerX(), 640f)) { "tek nesne tuvale: ${box(layer2[2], st).centerX()}" }
            "sol / orta / alt, dağıt (uçlar yerinde, boşluk 95), tuvale göre; editörde tek adım, grup tek birim"
        }
        check("düzen: grup dönüşümü, çift tık, sıralama, yol ve çözme") {
            val p = AlignDemo.create()
            val st = EditorState(p, ProjectStore())
            st.tool = Tool.SELECT
            val layer = p.frames[0].layers[0]
            val card = layer[0]
            val etq = layer[1]
            val badge = layer[2]
            // İkiz çerçeve: gruplama ikizlere de uygulanır.
            p.frames.add(p.frames[0].deepCopy())

            st.selection = listOf(card, badge)
            // canGroup must report true for a selection of two elements before groupSelection
            // runs.
            check(st.canGroup && st.groupSelection()) { "gruplanmadı" }
            val gid = card.group
            check(gid != null && badge.group == gid && etq.group == null) { "kimlik" }
            // Before grouping, etq sits between card and badge. Grouping must reorder the layer so
            // that etq comes first and badge follows card directly.
            check(layer.indexOf(etq) < layer.indexOf(card) && layer.indexOf(card) + 1 == layer.indexOf(badge)) {
                "bitişik değil: ${layer.map { layer.indexOf(it) }}"
            }
            // The twin frame must carry the same group id on exactly two elements.
            check(p.frames[1].layers[0].count { it.group == gid } == 2) { "ikizler gruplanmadı" }

            // Tık: üyeye tıklamak bütün grubu seçer.
            st.clearAllSelection()
            val ca = box(card, st)
            // A begin followed by end at the same point acts as a click. Every press in these
            // scenarios passes 13 as the third argument.
            st.begin(ca.centerX(), ca.centerY(), 13f)
            st.end()
            check(st.selection.size == 2 && st.selection.all { it.group == gid }) {
                "grup seçilmedi: ${st.selection.size}"
            }

            // Taşı: grup birlikte taşınır (Alt ile yapışmasız).
            val c0 = box(card, st); val b0 = box(badge, st)
            st.begin(ca.centerX(), ca.centerY(), 13f)
            // alt = true turns snapping off, so both members must move by exactly 37 horizontally
            // and 11 vertically.
            st.move(ca.centerX() + 37f, ca.centerY() + 11f, alt = true)
            st.end()
            check(near(box(card, st).left - c0.left, 37f) && near(box(badge, st).left - b0.left, 37f) &&
                near(box(badge, st).top - b0.top, 11f)) { "taşıma" }

            // Ölçekle: sağ alt köşeden sürükleyince grup birlikte büyür.
            val sb = st.selectionBounds()!!
            val wBefore = sb.width()
            // The press lands on the selection's bottom-right corner and is dragged out to +40,
            // +40 in two steps. The width must grow by more than 5 % and the selection must still
            // hold both members.
            st.begin(sb.right, sb.bottom, 13f)
            st.move(sb.right + 20f, sb.bottom + 20f)
            st.move(sb.right + 40f, sb.bottom + 40f)
            st.end()
            check(st.selectionBounds()!!.width() > wBefore * 1.05f && st.selection.size == 2) {
                "ölçek: ${st.selectionBounds()!!.width()} / $wBefore"
            }

            // Döndür: seçimin üstündeki tutamaçtan; üyeler çokgene dönüşür.
            val r0 = st.selectionBounds()!!
            val cx = r0.centerX()
            // The press point is above the top centre of the selection bounds. The drag must turn
            // both members, which are Parts in the sample, into POLY kind.
            val rotY = r0.top - 28.6f
            st.begin(cx, rotY, 13f)
            st.move(cx + 60f, rotY + 10f)
            st.move(cx + 120f, rotY + 40f)
            st.end()
            check((card as Part).kind == PartKind.POLY && (badge as Part).kind == PartKind.POLY) {
                "döndürme: ${card.kind}"
            }

            // Çift tık: grubun içine girer, yalnız tıklanan üye seçilir.
            val cc = box(badge, st)
            st.begin(cc.centerX(), cc.centerY(), 13f)
            st.end()
            // The first click selects the whole group. Setting smartDouble before the second click
            // makes that click a double click, which must select only the badge and set groupFocus
            // to the group id.
            st.smartDouble = true
            st.begin(cc.centerX(), cc.centerY(), 13f)
            st.end()
            check(st.selection.singleOrNull() === badge && st.groupFocus == gid) {
                "içine girilmedi: ${st.selection.size}"
            }
            // Boş alana basmak odağı sıfırlar; sonraki tık grubu yeniden seçer.
            st.begin(5f, 5f, 13f)
            st.end()
            st.begin(cc.centerX(), cc.centerY(), 13f)
            st.end()
            check(st.selection.size == 2) { "odak sıfırlanmadı" }

            // Sıralama: tek öğe grubun önüne geçer, grup bölünmez.
            st.selection = listOf(etq)
            // Moving etq FORWARD must carry it past the whole group, so it ends above the badge
            // while card and badge stay next to each other.
            check(st.arrange(ArrangeStep.FORWARD)) { "öne getirilmedi" }
            check(layer.indexOf(etq) > layer.indexOf(badge) &&
                abs(layer.indexOf(card) - layer.indexOf(badge)) == 1) {
                "grup bölündü: ${layer.indexOf(card)} ${layer.indexOf(badge)} ${layer.indexOf(etq)}"
            }
            // Saf sıralama: grup tek blok sayılır.
            val lower = ElementGroups.arrangeOrder(listOf<String?>(null, "g", "g", null), setOf(3), ArrangeStep.BACKWARD)
            check(lower == listOf(0, 3, 1, 2)) { "saf sıralama" }
            // Raising the block 1..2 jumps over index 3, which gives the same order [0, 3, 1, 2].
            val lifted = ElementGroups.arrangeOrder(listOf<String?>(null, "g", "g", null), setOf(1, 2), ArrangeStep.FORWARD)
            check(lifted == listOf(0, 3, 1, 2)) { "grup bloğu" }
            // Toplama: seçilenler yan yana toplanır.
            val gathered = ElementGroups.gatherOrder(5, setOf(0, 3))
            check(gathered == listOf(1, 2, 0, 3, 4)) { "toplama" }

            // Yol hedefi: grubun iki üyesi, adı "Grup".
            st.clearAllSelection()
            // expandGroups widens the selection from the card alone to its whole group, so the
            // path target must hold two refs and be named with the translation of "Grup".
            st.selection = st.expandGroups(0, listOf(card))
            check(st.startPathModeForSelection()) { "yol kipi açılmadı" }
            val pathTarget = st.pathEdit?.target as? PathTarget.Items
            check(pathTarget != null && pathTarget.refs.size == 2 && st.pathTargetName(pathTarget) == tr("Grup")) {
                "yol hedefi: ${pathTarget?.refs?.size} ${pathTarget?.let { st.pathTargetName(it) }}"
            }
            // Path mode is left here so that duplicating and ungrouping below start from the
            // normal editor state.
            st.cancelPathMode()

            // Çoğaltma: kopyalar ortak, yeni bir grup kimliği alır.
            st.duplicateSelection()
            val copies = st.selection
            check(copies.size == 2 && copies.all { it.group != null && it.group != gid } &&
                copies[0].group == copies[1].group) { "çoğaltma kimliği" }
            st.undo()

            // Çözme: kimlik iki çerçeveden de kalkar; tek adımda geri alınır.
            st.selection = p.frames[0].layers[0].filter { it.group == gid }
            // ungroupSelection must clear the id in both frames. A single undo must give frame 0
            // its two members back.
            check(st.selection.size == 2 && st.ungroupSelection()) { "çözülmedi" }
            check(p.frames[0].layers[0].none { it.group == gid } &&
                p.frames[1].layers[0].none { it.group == gid }) { "kimlik kaldı" }
            st.undo()
            check(p.frames[0].layers[0].count { it.group == gid } == 2) { "geri alma" }
            "tık grubu seçer, taşı / ölçekle / döndür birlikte, çift tık içine girer, sıralamada tek blok, yol hedefi 'Grup', çoğalt yeni kimlik, çöz + geri al"
        }
        check("düzen: kilitli öğe isabet dışı, sağ tıkla açılır") {
            val p = AlignDemo.create()
            p.frames.add(p.frames[0].deepCopy()) // ikiz çerçeve
            val st = EditorState(p, ProjectStore())
            st.tool = Tool.SELECT
            // Örnek projede son öğe kilitli gelir.
            val layer0 = p.frames[0].layers[0]
            val logo = layer0.last()
            check(logo.locked) { "örnek" }

            // İsabet süzgeçten geçer; sürükleme öğeyi oynatmaz, seçmez.
            val lb = box(logo, st)
            // At the centre of the locked element, hit testing must return NONE and the smart
            // target list must be empty.
            val hit = st.smartHitAt(lb.centerX(), lb.centerY(), 13f)
            check(hit.kind == SmartKind.NONE &&
                st.smartTargets(lb.centerX(), lb.centerY(), 13f).isEmpty()) {
                "kilitli öğe isabet aldı: ${hit.kind}"
            }
            st.begin(lb.centerX(), lb.centerY(), 13f)
            st.move(lb.centerX() + 30f, lb.centerY())
            st.end()
            // A drag that starts on the locked element must neither move it nor select it.
            check(near(box(logo, st).left, lb.left) && st.selection.isEmpty()) { "kilitli öğe taşındı / seçildi" }

            // Dikdörtgen seçimi kilide uğramaz.
            st.begin(lb.left - 20f, lb.top - 20f, 13f)
            st.move(lb.right + 20f, lb.bottom + 20f)
            st.end()
            check(st.selection.none { it === logo }) { "dikdörtgen kilitliyi seçti" }

            // Sağ tık bulucusu kilitliyi de bulur.
            val owned = st.lockedAt(lb.centerX(), lb.centerY(), 13f)
            check(owned?.second === logo) { "lockedAt" }

            // Kilitle: seçim boşalır, ikiz de kilitlenir.
            val card = layer0[0]
            st.selection = listOf(card)
            // Locking must clear the selection, and the twin frame's element at the same index
            // must be locked as well.
            check(st.lockSelection() && card.locked && st.selection.isEmpty()) { "kilitlenmedi" }
            check(p.frames[1].layers[0][0].locked) { "ikiz kilitlenmedi" }

            // Tek adımda geri alınır.
            st.undo()
            check(!p.frames[0].layers[0][0].locked) { "kilit geri alınmadı" }

            // Sağ tık yolu: aç, seçili gelir; açılınca isabet alır.
            val victim = p.frames[0].layers[0].last()
            // unlockElement is called with 0 and the element. It must return true, unlock the
            // element and leave it as the only selection.
            check(st.unlockElement(0, victim) && !victim.locked &&
                st.selection.singleOrNull() === victim) { "açılmadı" }
            check(st.smartHitAt(lb.centerX(), lb.centerY(), 13f).kind != SmartKind.NONE) { "açılınca isabet yok" }

            // Hepsini aç: yalnız biri kilitliydi, sayıcı 1 döner.
            p.frames[0].layers[0][1].locked = true
            check(st.unlockAll() == 1 && p.frames[0].layers[0].none { it.locked }) { "tümünü aç" }
            "isabet, sürükleme ve dikdörtgen dışı; lockedAt bulur; ikizler; geri al; sağ tıkla aç; tümünü aç"
        }
        check("düzen: stil kopyalama alanları") {
            // This shouting text bubble is the style source. Its fields are set so that each
            // copied property can be told apart from the target's own values.
            val txt = Bubbles.create(0f, 0f, 1f, 0xFFFF0000.toInt(), TextFont.SERIF, Bubble.SHOUT)
            txt.size = 70f; txt.bold = false; txt.italic = true
            txt.bubbleColor = 0xFFFFF2A8.toInt(); txt.strokeColor = 0xFF00AA00.toInt(); txt.stroke = 9f
            txt.shadow = false; txt.align = HAlign.LEFT; txt.lineH = 1.4f; txt.tracking = 0.1f
            txt.tailCurve = 0.5f

            // Yazı → yazı: biçim taşınır; metin, balon türü ve konum kalır.
            val speech = Bubbles.create(10f, 20f, 1f, 0xFF000000.toInt(), TextFont.ROUND, Bubble.SPEECH)
            speech.text = "metin"; speech.bw = 200f; speech.bh = 90f
            // StyleCopy.apply returns true when it copies a style. Between two texts it copies
            // font, size, weight, colours, stroke, shadow, alignment, line height and tail curve.
            check(StyleCopy.apply(txt, speech)) { "yazı" }
            check(speech.font == TextFont.SERIF && speech.size == 70f && !speech.bold && speech.italic &&
                speech.color == 0xFFFF0000.toInt() && speech.bubbleColor == 0xFFFFF2A8.toInt() &&
                speech.strokeColor == 0xFF00AA00.toInt() && speech.stroke == 9f && !speech.shadow &&
                speech.align == HAlign.LEFT && speech.lineH == 1.4f && speech.tailCurve == 0.5f) {
                "yazı alanları"
            }
            // The target's text, bubble kind, x position and bubble width must stay unchanged.
            check(speech.text == "metin" && speech.bubble == Bubble.SPEECH && speech.x == 10f &&
                speech.bw == 200f) { "metin / biçim / konum değişti" }
            // Çizgi, parça, görsel.
            val line = Stroke(floatArrayOf(0f, 0f, 10f, 10f), 0xFF112233.toInt(), 14f,
                brush = Brush.MARKER, alpha = 0.4f)
            val strokeTarget = Stroke(floatArrayOf(5f, 5f, 50f, 50f), 0xFF000000.toInt(), 3f)
            // Between strokes, the colour, width, alpha and brush are copied while the target's
            // points are kept, so pts[2] stays 50.
            check(StyleCopy.apply(line, strokeTarget) && strokeTarget.color == 0xFF112233.toInt() &&
                strokeTarget.width == 14f && strokeTarget.alpha == 0.4f && strokeTarget.brush == Brush.MARKER &&
                strokeTarget.pts[2] == 50f) { "çizgi" }
            val part = Part(PartKind.ELLIPSE, floatArrayOf(0f, 0f, 5f, 5f, 0f), 0xFFAA0000.toInt(),
                0xFF0000AA.toInt(), 6f, false)
            val partTarget = Part(PartKind.RRECT, floatArrayOf(0f, 0f, 10f, 10f, 2f), 0xFF000000.toInt())
            // Between parts, fill, stroke colour, stroke width and shadow are copied, but the
            // target keeps its own kind (RRECT).
            check(StyleCopy.apply(part, partTarget) && partTarget.fill == 0xFFAA0000.toInt() &&
                partTarget.stroke == 0xFF0000AA.toInt() && partTarget.strokeW == 6f && !partTarget.shadow &&
                partTarget.kind == PartKind.RRECT) { "parça" }
            val img = ImageEl("a.png", 0f, 0f, 10f, 10f, tint = 0xFF00FF00.toInt())
            val imageTarget = ImageEl("b.png", 5f, 5f, 20f, 20f)
            // Between images only the tint is copied, so the target keeps its own path.
            check(StyleCopy.apply(img, imageTarget) && imageTarget.tint == 0xFF00FF00.toInt() &&
                imageTarget.path == "b.png") { "görsel" }
            // Çapraz renk: çizgi rengi yazıya, yazı rengi parçaya geçer.
            check(StyleCopy.apply(line, speech) && speech.color == 0xFF112233.toInt() &&
                speech.size == 70f) { "çizgi → yazı" }
            // From a text to a part, the text colour becomes the part's fill.
            check(StyleCopy.apply(txt, partTarget) && partTarget.fill == 0xFFFF0000.toInt()) { "yazı → parça" }
            // Görsel ile çizgi arasında kopyalama yok.
            check(!StyleCopy.apply(img, strokeTarget) && !StyleCopy.apply(line, imageTarget)) { "görsel çapraz" }
            // Silgi çizgisi hedef olamaz.
            check(!StyleCopy.apply(line, Stroke(floatArrayOf(0f, 0f), 0, 5f, true))) { "silgi" }

            // Editör entegrasyonu: iki çerçeveye de yapıştırılır, tek adımda geri alınır.
            val p = AlignDemo.create()
            p.frames.add(p.frames[0].deepCopy())
            val st = EditorState(p, ProjectStore())
            val els = p.frames[0].layers[0]
            // The style is copied from the last element, which is a TextEl, and pasted onto the
            // speech bubble.
            val bubble = els.first { it is TextEl && it.bubble == Bubble.SPEECH } as TextEl
            val logo = els.last() as TextEl
            st.selection = listOf(logo)
            check(st.copyStyle()) { "kopyalanmadı" }
            st.selection = listOf(bubble)
            check(st.pasteStyle()) { "yapıştırılmadı" }
            // The twin in frame 1 is found by its text, because the paste must reach it as well.
            val twin = p.frames[1].layers[0].first { it is TextEl && it.text == bubble.text } as TextEl
            check(bubble.color == logo.color && bubble.bubbleColor == logo.bubbleColor &&
                twin.color == logo.color && bubble.text == "Hizala, grupla, kilitle!") { "editör yapıştırma" }
            st.undo()
            // A single undo must restore the bubble's original colour in frame 0.
            check((p.frames[0].layers[0].first { it is TextEl && it.bubble == Bubble.SPEECH } as TextEl).color ==
                0xFF1F1B2E.toInt()) { "geri alma" }
            "yazı + balon biçimi (metin / biçim / konum korunur), çizgi, parça, görsel tint, çapraz renk, silgi hariç; editörde ikiz + tek adım"
        }
        check("düzen: JSON gidiş-dönüş ve eski okuyucu") {
            val p = AlignDemo.create()
            val layer = p.frames[0].layers[0]
            val etq = layer.first { it is TextEl && it.group == "gdemo0001" } as TextEl
            // An unknown key zz is placed in extra to prove that serialisation passes it through
            // untouched.
            etq.extra = JSONObject().put("zz", 7)

            val json = Json.toJson(p)
            // frames[0].layers[0] is serialised as an array of element objects.
            val fl = json.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0)
            val withGrp = (0 until fl.length()).count { fl.getJSONObject(it).has("grp") }
            val withLk = (0 until fl.length()).count { fl.getJSONObject(it).optBoolean("lk", false) }
            // Exactly two elements may carry grp (the group members), and exactly one may have lk
            // set to true (the locked element).
            check(withGrp == 2 && withLk == 1) {
                "yazılan alanlar: grp=$withGrp lk=$withLk"
            }
            // An lk of false is never written, because the default is left out.
            check((0 until fl.length()).none { fl.getJSONObject(it).has("lk") && !fl.getJSONObject(it).getBoolean("lk") }) {
                "varsayılan yazıldı"
            }

            // The JSON is re-parsed from its text, so the round trip goes through actual
            // serialised output.
            val back = Json.fromJson(JSONObject(json.toString()))
            val layer2 = back.frames[0].layers[0]
            check(layer2.size == layer.size &&
                layer2.count { it.group == "gdemo0001" } == 2 && layer2.count { it.locked } == 1) {
                "geri okuma"
            }
            val et2 = layer2.first { it is TextEl && it.group == "gdemo0001" } as TextEl
            // extra must keep zz = 7 and must not absorb the grp or lk fields.
            check(et2.extra?.optInt("zz") == 7 && et2.extra?.has("grp") != true && et2.extra?.has("lk") != true) {
                "bilinmeyen alan / extra: ${et2.extra}"
            }
            // Serialising, re-reading and serialising again must give byte-identical text, so the
            // output is stable.
            check(Json.toJson(back).toString() == Json.toJson(Json.fromJson(JSONObject(Json.toJson(back).toString()))).toString()) {
                "kararlı değil"
            }

            // Grup kaldırılınca grp hiç yazılmamalı.
            layer2.forEach { it.group = null }
            val json2 = Json.toJson(back).getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0)
            check((0 until json2.length()).none { json2.getJSONObject(it).has("grp") }) { "çözülen grup yazıldı" }

            // Eski okuyucu: alanlar olmadan da aynı konumlar, üyeler ayrı öğe.
            val old = JSONObject(json.toString())
            val oldLayers = old.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0)
            val stripped = JSONArray()
            for (i in 0 until oldLayers.length()) {
                val o = JSONObject(oldLayers.getJSONObject(i).toString()).apply { remove("grp"); remove("lk") }
                stripped.put(o)
            }
            old.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").put(0, stripped)
            val eski = Json.fromJson(old)
            val oldLayer = eski.frames[0].layers[0]
            // Without these fields, every element must read back with no group and unlocked, while
            // the element count stays the same.
            check(oldLayer.size == layer.size && oldLayer.all { it.group == null && !it.locked }) {
                "eski okuma: ${oldLayer.size}"
            }
            val stEski = EditorState(eski, ProjectStore())
            // A separate EditorState measures the stripped elements so their positions can be
            // compared one by one with the round-tripped elements.
            check(layer.indices.all { i ->
                val x = stEski.elementBounds(oldLayer[i]); val y = stEski.elementBounds(layer2[i])
                near(x.left, y.left) && near(x.top, y.top)
            }) { "konumlar" }

            // Grupsuz projede grp / lk hiç yazılmamalı.
            val grupsuz = AlignDemo.create()
            // With all groups and locks cleared, the strings "grp" and "lk" must not appear
            // anywhere in the output.
            grupsuz.frames[0].layers[0].forEach { it.group = null; it.locked = false }
            val json3 = Json.toJson(grupsuz).toString()
            check(!json3.contains("\"grp\"") && !json3.contains("\"lk\"")) { "grupsuz projede alan" }
            // copyElement must carry the group id and the locked flag over to the copy.
            check(layer.all { it.copyElement().let { c -> c.group == it.group && c.locked == it.locked } }) { "copyElement" }

            // The first serialisation is written pretty-printed, with an indent of 2, into outDir.
            File(outDir, "arrange_roundtrip.json").writeText(json.toString(2))
            "grp / lk yalnızca varsa; geri okuma, extra korunur, kararlı; eski okuyucu: üyeler ayrı öğe, konumlar aynı"
        }
        check("düzen: akıllı kılavuzla sürükleme (editör)") {
            val p = AlignDemo.create()
            val st = EditorState(p, ProjectStore())
            st.tool = Tool.SELECT
            // Üçüncü öğe; geri almadan sonra da güncel katmandan okunur.
            fun card() = p.frames[0].layers[0][2]
            val b0 = box(card(), st)
            // Sola ve yukarı sür: kılavuzlar sürerken görünür, bırakışta yapışılır.
            st.begin(b0.centerX(), b0.centerY(), 13f)
            st.move(b0.centerX() - 20f, b0.centerY() - 10f)
            // The drag reaches a total offset of −54, −26. While the button is still down, guides
            // must appear, including gaps and a horizontal line at y = 300.
            st.move(b0.centerX() - 54f, b0.centerY() - 26f)
            val g = st.snapGuides
            check(g != null && g.gaps.isNotEmpty() && g.lines.any { !it.vertical && near(it.pos, 300f) }) {
                "kılavuz yok"
            }
            st.end()
            val b1 = box(card(), st)
            // On release, the element snaps to left 640 and top 300, and end must clear
            // snapGuides.
            check(near(b1.left, 640f) && near(b1.top, 300f)) { "yapışmadı: ${b1.left}, ${b1.top}" }
            check(st.snapGuides == null) { "bitişte kılavuz kaldı" }
            st.undo()
            check(near(box(card(), st).left, b0.left)) { "tek adımda geri alınmadı" }

            // Alt basılıyken yapışma yok.
            st.selection = emptyList()
            st.begin(b0.centerX(), b0.centerY(), 13f)
            st.move(b0.centerX() - 54f, b0.centerY() - 26f, alt = true)
            st.end()
            check(near(box(card(), st).left, b0.left - 54f) && near(box(card(), st).top, b0.top - 26f)) {
                "Alt ile yapıştı"
            }
            st.undo()
            // Kılavuz anahtarı kapalıyken de yapışma yok.
            ArrangePrefs.changeGuides(false)
            st.begin(b0.centerX(), b0.centerY(), 13f)
            st.move(b0.centerX() - 54f, b0.centerY() - 26f)
            st.end()
            ArrangePrefs.changeGuides(true)
            check(near(box(card(), st).left, b0.left - 54f)) { "kapalıyken yapıştı" }
            "eşit aralık + üst kenar yakalandı, kılavuzlar sürerken görünür, Alt ve Görünüm anahtarı kapatır, tek geri alma"
        }
        check("düzen: çeviriler (5 dil)") {
            val keys = ArrangeEn.keys
            // Each German, French and Spanish table is checked against every English key. Keys
            // that are missing or blank are collected as "language:key".
            val missing = listOf("de" to ArrangeDe, "fr" to ArrangeFr, "es" to ArrangeEs)
                .flatMap { (l, m) -> keys.filter { m[it].isNullOrBlank() }.map { "$l:$it" } }
            check(missing.isEmpty()) { "eksik: $missing" }
            // Each table's key set must match the English set exactly, so no table may hold extra
            // keys.
            check(ArrangeDe.keys == keys && ArrangeFr.keys == keys && ArrangeEs.keys == keys) { "fazla anahtar" }
            // Each AlignOp's ordinal indexes this six-label list, and every label must be a
            // translation key. This depends on AlignOp keeping this order and having no more than
            // six entries.
            check(AlignOp.entries.all { it.name.isNotEmpty() && keys.contains(listOf(
                "Sola hizala", "Yatay ortala", "Sağa hizala",
                "Üste hizala", "Dikey ortala", "Alta hizala")[it.ordinal]) }) { "hizala etiketleri" }
            "${keys.size} metin × 4 dil"
        }
    }

}
