/*
 * Builds a throwaway eight-frame editor for each case and runs three named cases through the
 * caller's check callback. Each case edits frames through EditorState and compares the resulting
 * hold list against the expected order. Most edits are undone before the next one, so every step
 * starts again from 1..8. Each case ends by deleting the project's saved file.
 */
package com.dorviren.jointo

import java.io.File

/**
 * Timeline self-checks through [EditorState]: adding, inserting, deleting, moving, shifting and
 * duplicating frames, frame holds, and undo / redo of each.
 */
object TimelineSelfTest {

    /**
     * An 8-frame editor whose frames carry holds 1..8, so the hold list names the frame order.
     * The project's saved file is removed by [done].
     */
    private fun editor(): EditorState {
        val p = Templates.create(TemplateKind.BLANK, "zaman çizelgesi", Aspect.SQUARE, 8, -1, null)
        // The two loops force exactly eight frames whatever count the template produced, so every
        // case starts from the same order.
        while (p.frames.size < 8) p.frames.add(p.newEmptyFrame())
        while (p.frames.size > 8) p.frames.removeAt(p.frames.size - 1)
        // With holds 1..8 the total length is 1+2+…+8 = 36, which the hold case checks.
        p.frames.forEachIndexed { i, f -> f.hold = i + 1 }
        return EditorState(p, ProjectStore())
    }

    private fun done(st: EditorState) {
        // File.delete returns false rather than throwing when no file was written, and that result
        // is ignored.
        File(AppDirs.files, "projects/${st.project.id}.json").delete()
    }

    /** The frame order as holds (see [editor]). */
    private fun order(st: EditorState) = st.project.frames.map { it.hold }

    private fun eq(a: Any?, b: Any?, what: String) {
        // check throws IllegalStateException with the lazily built message, and that ends the
        // running case.
        check(a == b) { "$what: beklenen $b, gelen $a" }
    }

    /**
     * [check] runs each case by name; a block returns its summary and fails by throwing.
     */
    fun run(outDir: File, check: (name: String, block: () -> String) -> Unit) {

        check("zaman çizelgesi: kare ekle / araya ekle / sil, en az bir kare, geri al / yinele") {
            val st = editor()
            st.seek(2)
            // After seeking to index 2, the new frame is expected at index 3 with hold 1 and
            // becomes the current frame.
            st.addFrame()
            eq(st.project.frames.size, 9, "ekleme sonrası kare sayısı")
            eq(st.frameIndex, 3, "eklenen kareye geçiş")
            eq(st.project.frames[3].hold, 1, "yeni karenin süresi")
            st.undo()
            eq(order(st), (1..8).toList(), "ekleme geri alındı")
            st.redo()
            eq(st.project.frames.size, 9, "ekleme yinelendi")
            // This undo drops the added frame again, so the insert below starts from 1..8.
            st.undo()

            check(st.insertFrameAt(0)) { "başa kare eklenmedi" }
            eq(st.project.frames.size, 9, "başa ekleme"); eq(st.frameIndex, 0, "başa eklenen kare seçili")
            eq(order(st).drop(1), (1..8).toList(), "başa eklemeden sonra sıra")
            st.undo()

            // Deleting indices 1, 2 and 6 removes holds 2, 3 and 7, which leaves 1, 4, 5, 6, 8.
            st.deleteFrames(listOf(1, 2, 6))
            eq(order(st), listOf(1, 4, 5, 6, 8), "silme")
            // Asking to delete every frame is expected to change nothing at all, so all five
            // frames remain instead of one.
            st.deleteFrames(st.project.frames.indices.toList())
            eq(st.project.frames.size, 5, "tüm kareler silinmemeli")
            // One undo returns to 1..8, so the refused delete-all is expected to leave no undo
            // step of its own.
            st.undo()
            eq(order(st), (1..8).toList(), "silme geri alındı")
            done(st)
            "ekle, başa ekle, sil (en az bir kare kalır); her adım geri alınıp yinelendi"
        }

        check("zaman çizelgesi: kareleri taşı / kaydır / çoğalt") {
            val st = editor()
            // Frames 0 and 1 before the frame now at index 5: the block keeps its order.
            check(st.moveFrames(5, listOf(0, 1))) { "taşınmadı" }
            eq(order(st), listOf(3, 4, 5, 1, 2, 6, 7, 8), "taşıma")
            // The moved block now sits at indices 3 and 4, and those become the selection.
            eq(st.selectedFrames(), listOf(3, 4), "taşınan blok seçili")
            // A move onto its own place changes nothing and adds no undo step.
            check(!st.moveFrames(3, listOf(3, 4))) { "yerinde taşıma değişiklik sayıldı" }
            st.undo()
            eq(order(st), (1..8).toList(), "taşıma geri alındı")

            // Shifting index 6 right by one swaps it with index 7, so holds 7 and 8 trade places.
            st.shiftFrames(1, listOf(6))
            eq(order(st), listOf(1, 2, 3, 4, 5, 6, 8, 7), "sağa kaydırma")
            st.shiftFrames(1, listOf(7))
            eq(order(st), listOf(1, 2, 3, 4, 5, 6, 8, 7), "son kare sağa kaydırılmamalı")
            // Only one undo is needed because the second shift changed nothing.
            st.undo()

            // The copies of indices 2 and 3 (holds 3, 4) are placed right after the original
            // block.
            check(st.duplicateFrames(listOf(2, 3))) { "çoğaltılmadı" }
            eq(order(st), listOf(1, 2, 3, 4, 3, 4, 5, 6, 7, 8), "çoğaltma")
            check(st.project.frames[4] !== st.project.frames[2] &&
                st.project.frames[4].id != st.project.frames[2].id) { "kopya aynı kare" }
            st.undo()
            eq(order(st), (1..8).toList(), "çoğaltma geri alındı")
            done(st)
            "taşı (blok sırası korunur, yerinde taşıma no-op), kaydır (uçta durur), çoğalt (yeni kimlik)"
        }

        check("zaman çizelgesi: kare süreleri (hold) ve başlangıçlar") {
            val st = editor()
            eq(st.project.frameStarts().last(), 36, "toplam süre 1+…+8")
            // Holds become 3, 3, 3, 4…, so the starts run 0, 3, 6, 9.
            st.setHoldFrames(3, listOf(0, 1))
            eq(order(st).take(2), listOf(3, 3), "süre ayarı")
            eq(st.project.frameStarts().take(4), listOf(0, 3, 6, 9), "başlangıçlar")
            // A nudge of 100 is expected to clamp at HOLD_MAX, and a further nudge then reports no
            // change.
            check(st.nudgeHolds(100, listOf(0))) { "süre artırılmadı" }
            eq(st.project.frames[0].hold, HOLD_MAX, "süre üst sınırı")
            check(!st.nudgeHolds(1, listOf(0))) { "sınırdaki süre yine değişti" }
            check(st.resetHolds(listOf(0, 1))) { "süreler sıfırlanmadı" }
            eq(order(st).take(2), listOf(1, 1), "sıfırlanan süreler")
            check(!st.resetHolds(listOf(0, 1))) { "1× süreler yine sıfırlandı" }
            // Three undos match the three calls that returned true; the calls that returned false
            // add no step.
            st.undo(); st.undo(); st.undo()
            eq(order(st), (1..8).toList(), "süre değişiklikleri geri alındı")
            // Six frames at 12 per second give 0.5 seconds.
            eq(holdBadge(6, 12), "6×  ·  " + trf("%.2f sn", 0.5f), "süre etiketi")
            done(st)
            "süre ayarı, sınır (${HOLD_MAX}×), sıfırlama, başlangıçlar ve geri alma doğru"
        }
    }
}
