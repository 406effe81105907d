/*
 * Defines a fixed set of looping character animations, each with a translated label, a frame count
 * per cycle and an emoji, and turns a frame number into a body pose. `pose` maps the frame to a
 * phase `t` across one full cycle. Each entry then fills rotations keyed by segment index,
 * per-segment scale factors and a body offset, and wraps them in a `Pose`. `LOOK_AROUND` and `SIT`
 * use the `Motions` easing and interpolation helpers, and `TIPTOE` hands the whole job to
 * `Motions.walkPose`. Pixel offsets are multiplied by `scale`; rotations are not.
 */
package com.dorviren.jointo

enum class Motion(
    private val labelText: String,
    val frames: Int,
    val emoji: String
) {
    IDLE("Nefes al",          6,  "🌬️"),
    WALK("Yürü",              8,  "🚶"),
    RUN("Koş",                8,  "🏃"),
    JUMP("Zıpla",             10, "🦘"),
    WAVE("El salla",          8,  "👋"),
    DANCE("Dans",             12, "💃"),
    CHEER("Sevin",            8,  "🙌"),
    CLAP("Alkışla",           8,  "👏"),
    BOW("Selam ver",          10, "🙇"),
    KICK("Tekme at",          10, "🦵"),
    FLY("Uç",                 10, "🕊️"),
    SWAY("Salın",             12, "🎵"),
    LOOK_AROUND("Etrafa bak", 16, "👀"),
    NOD("Başını salla (evet)", 8, "🙂"),
    SHAKE_HEAD("Başını salla (hayır)", 8, "🙅"),
    SIT("Otur",               10, "🪑"),
    THINK("Düşün",            12, "🤔"),
    SAD("Üzgün",              12, "😢"),
    ANGRY("Kızgın",           8,  "😠"),
    SURPRISED("Şaşkın",       8,  "😮"),
    TIPTOE("Parmak ucu",      12, "🩰"),
    SPIN("Dön",               12, "🌀");

    /**
     * A custom getter, so `labelText` goes through `tr` every time the label is read rather than
     * once.
     */
    val label get() = tr(labelText)

    /**
     * @param groundHeight Otur pozunda dikey kaymayı ölçeklemek için kullanılır —
     *   verilmezse ölçekli varsayılan değer kullanılır.
     */
    fun pose(frame: Int, scale: Float, groundHeight: Float = 520.8f * scale): Pose {
        // Segments an entry never writes are left out of the map rather than stored as zero.
        val rot = LinkedHashMap<Int, Float>()      // segment -> derece
        val extraRot = LinkedHashMap<Int, Float>() // segment -> ölçek katsayısı
        var offX = 0f
        var offY = 0f
        // One cycle spans `2π`, so sine-based entries repeat every `frames` frames. For example,
        // `WALK` frame 2 gives 2/8·2π = π/2, where sin is 1.
        val t = frame.toDouble() / frames * 2 * Math.PI

        when (this) {

            // ── Nefes al ─────────────────────────────────────────────
            // Hafif yukarı-aşağı salınım, gövdede ve kollarda küçük hareket.
            IDLE -> {
                // Vertical bob of ±4 px before scaling, in phase with the small segment 1, 2 and 4
                // rotations below.
                offY = (kotlin.math.sin(t) * 4).toFloat() * scale
                rot[1] = (kotlin.math.sin(t) * 3).toFloat()
                rot[2] = (kotlin.math.sin(t) * 4).toFloat()
                rot[4] = (-kotlin.math.sin(t) * 4).toFloat()
            }

            // ── Yürü ──────────────────────────────────────────────────
            WALK -> {
                // Segments 6 and 8 swing in opposite phase by ±24°.
                rot[6] = (kotlin.math.sin(t) * 24).toFloat()
                rot[8] = (-kotlin.math.sin(t) * 24).toFloat()
                // Clamping at zero means 7 and 9 bend only during half the cycle, a half-cycle
                // apart. At frame 0, rot[7] = 0.866·28 ≈ 24.2 and rot[9] is clamped to 0.
                rot[7] = (kotlin.math.max(0.0, kotlin.math.sin(t + kotlin.math.PI / 3)) * 28).toFloat()
                rot[9] = (-kotlin.math.max(0.0, kotlin.math.sin(t + kotlin.math.PI / 3 + kotlin.math.PI)) * 28).toFloat()
                // Each of segments 2 and 4 swings against the matching segment 6 or 8.
                rot[2] = (-kotlin.math.sin(t) * 26).toFloat()
                rot[4] = (kotlin.math.sin(t) * 26).toFloat()
                rot[3] = -14f; rot[5] = 14f
                // Using `2t` makes sway and bob repeat twice per cycle, once for each step.
                rot[1] = (kotlin.math.sin(2 * t) * 4).toFloat()
                offY = (kotlin.math.cos(2 * t) * 7).toFloat() * scale
            }

            // ── Koş ───────────────────────────────────────────────────
            RUN -> {
                // Same layout as `WALK` with larger amplitudes, fixed ±55° on 3 and 5, and a
                // constant −6° on segment 0.
                rot[6] = (kotlin.math.sin(t) * 42).toFloat()
                rot[8] = (-kotlin.math.sin(t) * 42).toFloat()
                rot[7] = (kotlin.math.max(0.0, kotlin.math.sin(t + kotlin.math.PI / 3)) * 55).toFloat()
                rot[9] = (-kotlin.math.max(0.0, kotlin.math.sin(t + kotlin.math.PI / 3 + kotlin.math.PI)) * 55).toFloat()
                rot[2] = (-kotlin.math.sin(t) * 50).toFloat()
                rot[4] = (kotlin.math.sin(t) * 50).toFloat()
                rot[3] = -55f; rot[5] = 55f
                rot[0] = -6f
                offY = (kotlin.math.cos(2 * t) * 14).toFloat() * scale
            }

            // ── Zıpla ─────────────────────────────────────────────────
            // Havalanma ve bükülme aynı frame üzerinden çözülür: önce
            // çömeliyor, sonra havada bacakları topluyor.
            JUMP -> {
                // Ten-entry tables are read with `frame % 10`, and `JUMP` has 10 frames, so one
                // table pass is one cycle. A negative frame would give a negative index.
                val jumpF = intArrayOf(0, 22, -50, -115, -145, -130, -85, -20, 20, 5)
                val crouchF = floatArrayOf(0f, 1f, .2f, 0f, 0f, 0f, 0f, .1f, 1f, .3f)
                val airF = floatArrayOf(0f, 0f, .6f, 1f, 1f, 1f, .8f, .3f, 0f, 0f)
                // Largest upward offset is −145·scale at frame 4; frame 1 and frame 8 dip downward
                // by +22 and +20.
                offY = jumpF[frame % 10].toFloat() * scale
                val crouch = crouchF[frame % 10]
                val tuck = airF[frame % 10]
                // Limb angles blend the two weights linearly. At frame 8 (crouch 1, tuck 0),
                // rot[6] = 18, rot[7] = −36 and rot[2] = −20.
                rot[6] = crouch * 18f - tuck * 10f
                rot[8] = -crouch * 18f + tuck * 10f
                rot[7] = -crouch * 36f + tuck * 20f
                rot[9] = crouch * 36f - tuck * 20f
                rot[2] = tuck * 115f - crouch * 20f
                rot[4] = -tuck * 115f + crouch * 20f
                rot[3] = tuck * 20f
                rot[5] = -tuck * 20f
                rot[1] = -crouch * 6f + tuck * 4f
            }

            // ── El salla ──────────────────────────────────────────────
            WAVE -> {
                // Only the 4/5 pair waves; the other arm's segments stay unset.
                rot[4] = -128f                                                        // kol havada
                // The value ranges from −57° to +7°.
                rot[5] = -25f + (kotlin.math.sin(t) * 32).toFloat()                   // önkol sallanır
                rot[2] = (kotlin.math.sin(t) * 6).toFloat()
                rot[1] = (kotlin.math.sin(t) * 7).toFloat()
                rot[0] = (kotlin.math.sin(t) * 3).toFloat()
                offY = (kotlin.math.sin(2 * t) * 3).toFloat() * scale
            }

            // ── Dans ──────────────────────────────────────────────────
            DANCE -> {
                // Side drift completes once per cycle while the bounce repeats twice.
                offX = (kotlin.math.sin(t) * 22).toFloat() * scale
                offY = (kotlin.math.cos(2 * t) * 10).toFloat() * scale
                rot[0] = (kotlin.math.sin(t) * 9).toFloat()
                rot[1] = (-kotlin.math.sin(t) * 8).toFloat()
                // eller yukarıda dalgalanma
                rot[2] = 70f + (kotlin.math.sin(t) * 50).toFloat()
                rot[3] = (kotlin.math.sin(2 * t) * 40).toFloat()
                rot[4] = -70f + (kotlin.math.sin(t) * 50).toFloat()
                rot[5] = (kotlin.math.sin(2 * t) * 40).toFloat()
                // ayakta hafif zıplama/kayma
                rot[6] = (kotlin.math.sin(2 * t) * 12).toFloat()
                rot[8] = (kotlin.math.sin(2 * t) * 12).toFloat()
                // The two half-wave terms are opposite in sign, so segments 7 and 9 bend on
                // alternating halves of each `2t` period.
                rot[7] = -20f * kotlin.math.max(0.0, kotlin.math.sin(2 * t)).toFloat()
                rot[9] = 20f * kotlin.math.max(0.0, -kotlin.math.sin(2 * t)).toFloat()
            }

            // ── Sevin ─────────────────────────────────────────────────
            CHEER -> {
                // sin(t) hem kolları açıyor hem yukarı zıplatıyor.
                val excite = (0.5 + 0.5 * kotlin.math.sin(t)).toFloat()
                // `excite` runs from 0 to 1. At `CHEER` frame 2 (t = π/2), arms reach ±140° and
                // `offY` is −30·scale.
                rot[2] = (100f + 40f * excite)             // kol havaya
                rot[4] = (-100f - 40f * excite)            // kol havaya
                rot[3] = (kotlin.math.sin(2 * t) * 25).toFloat()
                rot[5] = (-kotlin.math.sin(2 * t) * 25).toFloat()
                offY = -30f * excite * scale
                rot[6] = -8f * excite
                rot[8] = 8f * excite
                rot[1] = (kotlin.math.sin(2 * t) * 5).toFloat()
            }

            // ── Alkışla ───────────────────────────────────────────────
            CLAP -> {
                // `k` peaks twice per cycle, so there are two claps per loop; forearms travel
                // between ±80° and ±120°.
                val k = (0.5 + 0.5 * kotlin.math.sin(2 * t)).toFloat()        // 0→1→0→1
                rot[2] = -30f - 15f * k
                rot[3] = -80f - 40f * k                    // önkol: alkışa hareket
                rot[4] = 30f + 15f * k
                rot[5] = 80f + 40f * k                     // önkol: alkışa hareket
                rot[1] = (kotlin.math.sin(2 * t) * 4).toFloat()
                offY = -6f * k * scale
            }

            // ── Selam ver ─────────────────────────────────────────────
            BOW -> {
                // Eğilme curve'u: 0'dan başlayıp 3-5'te tepeye (max bow), 6-9'da yavaşça
                // dik'e döner.
                val bowF = floatArrayOf(0f, 0.4f, 0.8f, 1f, 1f, 1f, 0.8f, 0.5f, 0.2f, 0f)
                // Same `frame % 10` table pattern as `JUMP`. At frames 3–5, bow is 1, giving
                // rot[1] = 22° and `offY` = 14·scale.
                val bow = bowF[frame % 10]
                rot[1] = bow * 22f
                offY = bow * 14f * scale
                rot[4] = bow * 40f
                rot[5] = bow * 75f
                rot[2] = bow * 55f
                rot[3] = bow * 20f
                rot[6] = -bow * 6f
                rot[8] = bow * 6f
            }

            // ── Tekme at ──────────────────────────────────────────────
            KICK -> {
                val kickF = floatArrayOf(0f, 0.25f, 0.7f, 1f, 1f, 0.8f, 0.45f, 0.15f, 0f, 0f)
                // Kick peaks at frames 3–4, where rot[8] = −72° and rot[9] = 18°; frames 8–9 are
                // rest.
                val kick = kickF[frame % 10]
                rot[8] = -kick * 72f
                rot[9] = kick * 18f
                rot[0] = kick * 7f
                rot[6] = -kick * 7f
                rot[2] = kick * 45f
                rot[3] = kick * 20f
                rot[4] = -kick * 25f
                rot[5] = -kick * 15f
                rot[1] = -kick * 6f
                offY = -kick * 4f * scale
            }

            // ── Uç ────────────────────────────────────────────────────
            FLY -> {
                // `fp` runs at double frequency, so the arms flap twice per cycle.
                val fp = kotlin.math.sin(t * 2).toFloat()
                rot[2] = 70f + fp * 45f
                rot[4] = -70f - fp * 45f
                rot[3] = fp * 25f
                rot[5] = -fp * 25f
                rot[6] = (kotlin.math.sin(t) * 10).toFloat()
                rot[8] = (-kotlin.math.sin(t) * 10).toFloat()
                rot[7] = 12f; rot[9] = -12f
                rot[1] = (kotlin.math.sin(t) * 5).toFloat()
                // This stays negative, between −88·scale and −52·scale, so the figure never
                // returns to the zero offset.
                offY = (-70 - 18 * kotlin.math.sin(t)).toFloat() * scale
            }

            // ── Salın ─────────────────────────────────────────────────
            SWAY -> {
                // Every term follows `sin(t)` in the same phase, so the whole body leans and
                // drifts together.
                rot[0] = (kotlin.math.sin(t) * 8).toFloat()
                rot[6] = (-kotlin.math.sin(t) * 8).toFloat()
                rot[8] = (-kotlin.math.sin(t) * 8).toFloat()
                rot[1] = (-kotlin.math.sin(t) * 10).toFloat()
                rot[2] = (20 + 12 * kotlin.math.sin(t)).toFloat()
                rot[4] = (-20 + 12 * kotlin.math.sin(t)).toFloat()
                rot[3] = (15 * kotlin.math.sin(t)).toFloat()
                rot[5] = (15 * kotlin.math.sin(t)).toFloat()
                offX = (kotlin.math.sin(t) * 10).toFloat() * scale
                offY = (kotlin.math.cos(2 * t) * 4).toFloat() * scale
            }

            // ── Etrafa bak ────────────────────────────────────────────
            // Dönüş değeri dört anahtar değer arasında (-0.8, 0, 0.8, 0) her 4
            // frame'de Motions.smooth + lerp ile yumuşakça geçer.
            LOOK_AROUND -> {
                // `LOOK_AROUND` has 16 frames, so `seg` visits all four keys once per cycle. At
                // frame 6, seg = 1, and the turn moves from 0 toward 0.8 by smooth(0.5).
                val key = floatArrayOf(-0.8f, 0f, 0.8f, 0f)
                val seg = (frame / 4) % 4
                val next = key[(seg + 1) % 4]
                val s = Motions.smooth((frame % 4) / 4f)
                val turn = Motions.lerp(key[seg], next, s)
                // Both maps are passed in, so whatever this helper stores in them ends up in the
                // returned `Pose`.
                Motions.headTurnPose(turn, rot, extraRot)
            }

            // ── Başını salla (evet) ───────────────────────────────────
            NOD -> {
                // Only segment 1 moves, ±10° once per cycle.
                rot[1] = (kotlin.math.sin(t) * 10).toFloat()
            }

            // ── Başını salla (hayır) ──────────────────────────────────
            SHAKE_HEAD -> {
                // Başın yatay ölçeği daralıp genişleyerek yana dönme izlenimi verir.
                extraRot[1] = (1 - 0.3 * kotlin.math.abs(kotlin.math.sin(t))).toFloat()
                // The scale factor drops to 0.7 twice per cycle, when sin(t) = ±1, and returns to
                // 1 between.
                rot[1] = (kotlin.math.sin(2 * t) * 4).toFloat()
            }

            // ── Otur ──────────────────────────────────────────────────
            SIT -> {
                // Son frame'de tam oturuş; ease-in-out.
                val eased = Motions.smooth(frame / (frames - 1f))
                // Segments 6/8 and 7/9 rotate by equal and opposite amounts of ±80·eased. With 10
                // frames, frame 9 gives an argument of 1.
                rot[6] = -80f * eased
                rot[7] = 80f * eased
                rot[8] = -80f * eased
                rot[9] = 80f * eased
                // When eased is 1 with the default ground height, the drop is 0.18·520.8 ≈
                // 93.7·scale.
                offY = groundHeight * 0.18f * eased
            }

            // ── Parmak ucu ────────────────────────────────────────────
            TIPTOE -> return Motions.walkPose(
                WalkParams(style = WalkStyle.SNEAK), frame, frames, scale,
                gh = groundHeight, dxAcc = 0f
            )

            // ── Dön ───────────────────────────────────────────────────
            // Gövdenin yatay ölçeği cos(t) ile değişerek dönme izlenimi verir.
            SPIN -> {
                val c = kotlin.math.cos(t)
                // The scale factor goes from 1 through 0 at frame 3 to −1 at frame 6 of 12, so the
                // segment flips during the middle of the cycle; no rotation is set.
                extraRot[0] = c.toFloat()
            }

            // ── Düşün ─────────────────────────────────────────────────
            THINK -> {
                // The arm is held fixed; only segment 1 moves, between 5° and 11°.
                rot[4] = -120f
                rot[5] = -100f
                rot[1] = 8f + 3f * kotlin.math.sin(t).toFloat()   // hafif eğik, salınım
            }

            // ── Üzgün ─────────────────────────────────────────────────
            SAD -> {
                rot[1] = 14f
                rot[2] = 10f
                rot[4] = -10f
                // This is always positive, between 1·scale and 5·scale, keeping the body slightly
                // lowered.
                offY = (3 + 2 * kotlin.math.sin(t)).toFloat() * scale
            }

            // ── Kızgın ────────────────────────────────────────────────
            ANGRY -> {
                rot[2] = 40f
                rot[4] = -40f
                rot[3] = -90f
                rot[5] = 90f
                // `4t` gives four ±2° tremors per cycle.
                rot[0] = (2 * kotlin.math.cos(4 * t)).toFloat()
            }

            // ── Şaşkın ────────────────────────────────────────────────
            SURPRISED -> {
                // `e` is 0, 0.5 and 1 at frames 0, 1 and 2, then stays 1. Unlike the sine entries,
                // this ramp does not loop back.
                val e = minOf(1f, frame / 2f)
                rot[2] = 130f * e
                rot[4] = -130f * e
                offY = -10f * e * scale
            }
        }
        // Entries that never write `extraRot` pass an empty map as `sx`.
        return Pose(offX, offY, rot, sx = extraRot)
    }
}
