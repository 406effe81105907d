/*
 * Calls the same EditorState functions that the layer, scene, effect, clip, element and
 * puppet-size panels call, and asserts the result, and, where a slider or drag makes several
 * calls, that one undo restores the value from before the drag. studio() makes an unsaved, frozen
 * blank project padded to the requested frame count; stroke() draws one brush stroke on the
 * current layer and returns it. Several tests rely on each frame's layer list running parallel to
 * project.layers.
 */
package com.dorviren.jointo

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The studio panels' jobs, each through the functions its panel rows, chips and sliders call. */
class StudioPanelsTest {
    /** A blank project at 12 fps as the studio opens it, with [frames] frames (not saved). */
    private fun studio(frames: Int = 1): EditorState {
        val p = Templates.create(TemplateKind.BLANK, tr("Yeni proje"), Aspect.SQUARE, 12, -1, null)
        return EditorState(p, ProjectStore()).also { st ->
            st.frozen = true
            // The blank starts with one frame, so frames - 1 extra are added; for 1 or less,
            // repeat runs zero times.
            repeat(frames - 1) { st.addFrame() }
            // Puts every test on the first frame, whatever addFrame left as current.
            st.seek(0)
        }
    }

    private fun stroke(st: EditorState): Stroke {
        st.tool = Tool.BRUSH
        st.begin(100f, 100f, 10f); st.move(300f, 300f); st.end()
        // The stroke just drawn is the last Stroke on the current layer, because end() is expected
        // to append it there.
        return st.frame.layers[st.layerIndex].filterIsInstance<Stroke>().last()
    }

    @Test
    fun anAddedLayerIsOnTopOfEveryFrame() {
        val st = studio()
        val n = st.project.layers.size
        st.addLayer()
        assertEquals(n + 1, st.project.layers.size)
        // The new layer goes on top and becomes current, so its index equals the old count n.
        assertEquals(n, st.layerIndex)
        assertTrue(st.project.frames.all { it.layers.size == n + 1 })
    }

    @Test
    fun aDoubleTappedLayerIsRenamed() {
        val st = studio()
        st.renameLayer(0, "  Gökyüzü ")
        assertEquals("Gökyüzü", st.project.layers[0].name)
        // A name that is blank after trimming is ignored and the previous name stays.
        st.renameLayer(0, " ")
        assertEquals("Gökyüzü", st.project.layers[0].name)
    }

    @Test
    fun aDuplicatedLayerCopiesItsDrawing() {
        val st = studio()
        stroke(st)
        st.duplicateLayer(0)
        assertEquals(1, st.layerIndex)
        val (a, b) = st.frame.layers[0].single() to st.frame.layers[1].single()
        // The copy must be a distinct object with equal points, not a shared reference.
        assertTrue(a !== b && (b as Stroke).pts.contentEquals((a as Stroke).pts))
    }

    @Test
    fun aMergedLayerJoinsTheOneBelow() {
        val st = studio()
        stroke(st)
        st.addLayer(); stroke(st)
        val n = st.project.layers.size
        // After addLayer the second stroke went onto the new top layer; merging it down leaves two
        // strokes on the layer below.
        st.mergeDown(n - 1)
        assertEquals(n - 1, st.project.layers.size)
        assertEquals(2, st.frame.layers[n - 2].size)
    }

    @Test
    fun aDeletedLayerLeavesEveryFrame() {
        val st = studio()
        st.addLayer()
        st.deleteLayer(1)
        assertEquals(1, st.project.layers.size)
        assertTrue(st.project.frames.all { it.layers.size == 1 })
    }

    @Test
    fun aLayerOpacityDragIsOneUndoStep() {
        val st = studio()
        st.setLayerOpacity(0, 0.8f); st.setLayerOpacity(0, 0.4f)
        assertEquals(0.4f, st.project.layers[0].opacity)
        st.undo()
        // Two calls during one drag make one undo step, so undo goes back past 0.8 to the blank's
        // 1.
        assertEquals(1f, st.project.layers[0].opacity)
    }

    @Test
    fun aBlendChipSetsTheLayerBlend() {
        val st = studio()
        st.setLayerBlend(0, LayerBlend.MULTIPLY)
        assertEquals(LayerBlend.MULTIPLY, st.project.layers[0].blend)
    }

    @Test
    fun aLayerDraggedUpTwoRowsMovesUpTwoPlaces() {
        val st = studio()
        st.addLayer(); st.addLayer()
        val bottom = st.project.layers[0]
        // The bottom row's handle, dragged up by two row heights.
        val drag = LayerDragState().apply { from = 0; step = 30f; dy = -60f }
        // targetPos counts rows from the top of the list, so size - 1 - pos turns it into a layer
        // index; for the bottom layer to end at index 2 of 3, pos must come out as 0.
        assertTrue(st.moveLayerTo(0, st.project.layers.size - 1 - drag.targetPos(st.project.layers.size)))
        assertSame(bottom, st.project.layers[2])
    }

    @Test
    fun aStaticLayerIsOneDrawingOnEveryFrame() {
        val st = studio(3)
        stroke(st)
        st.setLayerStatic(0, true)
        assertTrue(st.project.layers[0].isStatic)
        // Static means the same list object (===) on every frame, not equal copies.
        assertTrue(st.project.frames.all { it.layers[0] === st.frame.layers[0] })
    }

    @Test
    fun aSceneThumbnailSetsTheBackgroundAndItsMode() {
        val st = studio()
        // The click is built over sceneBackground(st) and invoked directly; this scene sets the
        // tile mode, and undo returns bgImage to null because the blank has none.
        SceneBackgroundClick(Scene.MEADOW_LONG, sceneBackground(st)).invoke()
        assertEquals(Scene.MEADOW_LONG.res, st.project.bgImage)
        assertEquals("tile", st.project.bgMode)
        st.undo()
        assertNull(st.project.bgImage)
    }

    @Test
    fun anEffectsRateSliderIsOneUndoStep() {
        val st = studio()
        st.addEffect(FxKind.SNOW)
        val id = st.selFx!!
        // Both edits share the "rate" key, so they make one undo step, and undo returns to the
        // kind's default rate.
        st.editFx(id, "rate") { it.rate = 40f }; st.editFx(id, "rate") { it.rate = 60f }
        assertEquals(60f, st.fx(id)!!.rate)
        st.undo()
        assertEquals(FxKind.SNOW.rate, st.fx(id)!!.rate)
    }

    @Test
    fun theMoodStrengthSliderSetsTheStrength() {
        val st = studio()
        st.setMood(Mood.NIGHT)
        // 1.4 is clamped to 1, while 0.3 is inside the range and kept as given.
        st.setMoodStrength(1.4f)
        assertEquals(1f, st.project.scene.strength)
        st.setMoodStrength(0.3f)
        assertEquals(0.3f, st.project.scene.strength)
    }

    @Test
    fun aMovingClipIsMovedAndRemoved() {
        val st = studio()
        st.addMovieClip(Templates.create(TemplateKind.BLANK, "Kaynak", Aspect.SQUARE, 4, -1, null))
        val mc = st.project.mclips.single()
        st.editMovieClip(mc, "x") { x = 120f }
        assertEquals(120f, mc.x)
        st.removeMovieClip(mc)
        assertTrue(st.project.mclips.isEmpty())
    }

    @Test
    fun theQrSheetPreviewsAndAddsTheCode() {
        val st = studio()
        val tint = androidx.compose.runtime.mutableStateOf(0xFFFF5CAA.toInt())
        // The bare domain is normalized before the preview, and the same tint state is then passed
        // to addQr.
        assertNotNull(runBlocking { qrSheetPreview(ElementArt.normalizeLink("example.com"), tint) })
        assertTrue(st.addQr("example.com", tint.value))
        assertTrue(st.frame.layers.flatten().any { it is ImageEl })
    }

    @Test
    fun aFeltElementsColourIsSetOnEveryFrame() {
        val st = studio()
        assertTrue(st.addCatalogElement("sh_circle"))
        st.duplicateFrames(listOf(0)); st.seek(0)
        val el = st.frame.layers.flatten().filterIsInstance<ImageEl>().single()
        // After duplicateFrames each frame holds its own copy of the element; the tint must reach
        // both, so two ImageEls carry the new colour.
        st.setImageTint(el, 0xFF00C2A8.toInt())
        val all = st.project.frames.flatMap { it.layers.flatten() }.filterIsInstance<ImageEl>()
        assertEquals(2, all.size)
        assertTrue(all.all { it.tint == 0xFF00C2A8.toInt() })
    }

    @Test
    fun aPhotoLetGoOverAFrameGoesIntoItsSlot() {
        val st = studio()
        assertTrue(st.addCatalogElement("fr_rect"))
        val frame = st.frame.layers.flatten().filterIsInstance<ImageEl>().single()
        val photo = ImageEl("/tmp/foto.png", frame.x, frame.y, 100f, 100f)
        st.addImageEl(photo); st.selectOnly(photo)
        // The Select tool's move of the photo ends over the frame.
        st.selectDrag = SelectDrag(SmartAction.MOVE_SEL, st.layerIndex, frame.x, frame.y).apply { moved = true }
        st.selectEnd()
        assertTrue(frame.frame!!.photos.contains("/tmp/foto.png"))
        assertTrue(st.frame.layers.flatten().none { it === photo })
    }

    @Test
    fun aCroppedPhotoKeepsItsArea() {
        val st = studio()
        val photo = ImageEl(Scene.MEADOW.res, 540f, 540f, 400f, 300f)
        st.addImageEl(photo)
        st.setPhotoEdit(photo, PhotoEdit(cl = 0f, ct = 0f, cr = 0.5f, cb = 1f), "photo-crop")
        assertEquals(0.5f, PhotoEdits.of(photo)!!.cr)
        // Cropping the right half away from 400 × 300 would leave 200 × 300; the element is
        // expected to be resized so that w × h stays 120 000.
        assertEquals(120_000f, photo.w * photo.h, 10f)
    }

    @Test
    fun aResizeOnOneFrameIsSpreadToAll() {
        val st = studio()
        st.addPuppet(PuppetKind.PITIR)
        repeat(2) { st.addFrame() }
        st.seek(0); st.selectPuppet(0)
        val b = st.puppetBounds(0)!!
        // The corner drag on the first frame leaves the size card.
        assertTrue(st.beginPuppetScale(b.right, b.bottom, 20f))
        // The corner is dragged outward by 30% of the width and of the height, which must leave a
        // size-change card holding the puppet and the frame.
        st.movePuppetScale(b.right + b.width() * 0.3f, b.bottom + b.height() * 0.3f)
        st.endPuppetScale()
        val sc = st.sizeChange!!
        // The card's "Tüm karelere uygula".
        st.applyPuppetSizeToAll(sc.g, sc.frame)
        assertNull(st.sizeChange)
        val z = st.puppetFrameSize(0, 0)
        assertTrue(z > 1.05f)
        // Applying to all frames clears the card and gives every frame the same puppet size z,
        // which must be above 1.05.
        assertTrue(st.project.frames.indices.all { st.puppetFrameSize(0, it) == z })
    }
}
