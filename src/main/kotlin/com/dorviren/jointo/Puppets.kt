/*
 * Builds sample puppets into a Project. addRig appends ten connected bones drawn in a local frame,
 * scaled by s and centred at (cx, cy). build picks a scale and centre from the project size and
 * the number of existing rig groups, then adds the rig and records a group for its bones. It then
 * calls one per-kind function, which feeds a PartBuilder with parts in the same local frame and
 * names bones by local index 0–9. The builder maps coordinates to project space, offsets bone
 * indices by the rig's base and collects Elements in add order; build returns that list without
 * placing it in the project.
 */
package com.dorviren.jointo

import kotlin.math.max

/**
 * Built-in sample puppets: a humanoid rig ([HUMANOID]) plus ordinary parts
 * for each [PuppetKind], each part bound to one of the rig's bones.
 */
object Puppets {

    /**
     * Written to rig.kind by addRig; build checks it before adopting existing bones as a group.
     */
    const val HUMANOID = "humanoid"

    /**
     * Add a 10-bone humanoid rig to [p].rig. Scaled by [s] and centred at
     * ([cx],[cy]); parent indices are offset by [base].
     */
    fun addRig(p: Project, cx: Float, cy: Float, s: Float, base: Int = p.rig.bones.size) {
        // Appends one bone. A parent of -1 stays -1; any other local parent index is shifted by
        // base so it points into this rig's block. With cx = 540 and s = 1.2, a local x of -50
        // becomes 540 - 60 = 480.
        fun bone(par: Int, hx: Float, hy: Float, tx: Float, ty: Float) =
            p.rig.bones.add(
                Bone(if (par < 0) -1 else par + base, cx + hx * s, cy + hy * s, cx + tx * s, cy + ty * s)
            )

        // torso + head
        bone(-1,   0f,    60f,  0f,    -110f) // torso
        // Indices follow add order: 0 torso, 1 head (child of 0), 2–5 arms, 6–9 legs. Every puppet
        // function below addresses bones by these local numbers.
        bone( 0,   0f,  -110f,  0f,    -200f) // head
        // base + 1 is the head just added only when base equals the bone count at entry, which
        // both the default argument and build ensure. Only the head gets min and max here, set to
        // -50 and 50.
        p.rig.bones[base + 1].apply { min = -50f; max = 50f }
        // arms: upper arm + forearm on each side
        bone( 0, -50f,  -90f, -105f,  -15f)
        // Each forearm starts at its upper arm's second point (±105, -15), so the chain stays
        // continuous. The upper arms start on the torso at (±50, -90) rather than at its
        // endpoints.
        bone( 2,-105f,  -15f, -140f,   60f)
        bone( 0,  50f,  -90f,  105f,  -15f)
        bone( 4, 105f,  -15f,  140f,   60f)
        // legs: thigh + shin on each side
        bone( 0, -28f,   60f, -38f,  170f) // thigh L
        // The shin starts where its thigh ends, (±38, 170); both thighs hang from the torso's
        // first point height, y = 60.
        bone( 6, -38f,  170f, -42f,  265f) // shin L
        bone( 0,  28f,   60f,  38f,  170f) // thigh R
        bone( 8,  38f,  170f,  42f,  265f) // shin R
        // Set last, so a later build call sees this rig as humanoid.
        p.rig.kind = HUMANOID
    }

    /** Adds a new puppet of [kind] to [p]'s rig and returns its parts. */
    fun build(kind: PuppetKind, p: Project): List<Element> {
        // Humanoid rigs with bones but no groups: adopt the first 10 bones
        // as one group.
        if (p.rig.groups.isEmpty() && p.rig.kind == HUMANOID && p.rig.bones.size >= 10)
            // This can only run while the group list is empty, so it fires at most once. Loose
            // humanoid bones then become group 0, and the new puppet takes slot 1 instead of
            // sitting on top of them.
            p.rig.groups.add(RigGroup(tr("Kukla") + " 1", 0, 10))
        // Slot 0 means this is the first puppet; any higher slot gets a smaller, shifted
        // placement.
        val slot = p.rig.groups.size
        // Scale follows the shorter side: a 1080×1920 project gives 1080 / 1000 × 1.12 = 1.2096.
        var s = minOf(p.width, p.height) / 1000f * 1.12f
        var cx = p.width / 2f
        // Later puppets shrink to 78% and cycle horizontally. Slot 1 → 0.74·width, slot 2 → 0.26,
        // slot 3 → 0.5, and slot 4 wraps to 0.74 again.
        if (slot > 0) { s *= 0.78f; cx = p.width * floatArrayOf(0.74f, 0.26f, 0.5f)[(slot - 1) % 3] }
        // For portrait projects, the figure is pushed down by 12% of the height surplus. At
        // 1080×1920 in slot 0: 960 - 12.096 + 100.8 = 1048.704. Later slots drop another 60·s.
        val cy = p.height / 2f - 10f * s + max(0f, (p.height - p.width) * 0.12f) +
            (if (slot > 0) 60f * s else 0f)
        // Captured before addRig, so the group and every part address bones base..base+9.
        val base = p.rig.bones.size
        addRig(p, cx, cy, s, base)
        // The group is built from the kind's label, base and 10, matching the ten bones addRig
        // just appended.
        p.rig.groups.add(RigGroup(kind.label, base, 10))
        // The builder shares s, cx, cy and base with the rig, so parts line up with the bones they
        // are bound to.
        val b = PartBuilder(p, s, cx, cy, base)

        when (kind) {
            PuppetKind.PITIR -> pitir(b)
            PuppetKind.CAT   -> cat(b)
            PuppetKind.ROBO  -> robo(b)
            PuppetKind.BEAR  -> bear(b)
            PuppetKind.FROG  -> frog(b)
            PuppetKind.ASTRO -> astro(b)
            PuppetKind.DINO  -> dino(b)
        }
        // Holds every part the chosen function added, in add order.
        return b.out
    }

    // ── Pitir ───────────────────────────────────────────────────────────
    private fun pitir(b: PartBuilder): Boolean {
        // Two-bone legs (hip→knee→foot).
        b.cap(6, -28f,  60f, -38f, 170f, 21f, 0xFF3E7BEAL)
        // The shin capsule stops at y = 255, short of the bone's end at 265, leaving room for the
        // foot ellipse below it.
        b.cap(7, -38f, 170f, -42f, 255f, 19f, 0xFFF15BA6L)   // shin
        b.ell(7, -50f, 278f, 36f, 19f, 0xFFFF8A2AL)          // foot
        b.cap(8,  28f,  60f,  38f, 170f, 21f, 0xFF9B59D9L)
        b.cap(9,  38f, 170f,  42f, 255f, 19f, 0xFFFF6F3CL)
        b.ell(9,  50f, 278f, 36f, 19f, 0xFFFF8A2AL)
        // Each leg pin sits at its bone's first point (hip or knee) and is added after the leg
        // shapes.
        b.pin(6, -28f, 60f); b.pin(7, -38f, 170f); b.pin(8, 28f, 60f); b.pin(9, 38f, 170f)

        // Body + scarf stripes.
        b.rr(0, -64f, -118f, 64f, 78f, 48f, 0xFFFFD25AL)
        // Both stripes span the body's full width (-64..64) and are bound to the torso, so they
        // move with it.
        b.poly(0, 0xFF7ED67AL, false, -64f, -40f, 64f, -66f, 64f, -30f, -64f, -4f)   // stripe
        b.poly(0, 0xFFFF7EB6L, false, -64f, 10f, 64f, -12f, 64f, 22f, -64f, 26f)     // stripe

        // Two-bone arms (shoulder→elbow→hand).
        b.cap(2, -50f, -90f, -105f, -15f, 18f, 0xFF34C38FL)   // upper arm
        // The forearm capsule ends at (-140, 55), short of the bone's end at (-140, 60); the hand
        // ellipse sits just past it.
        b.cap(3, -105f, -15f, -140f, 55f, 16f, 0xFF4D8EF5L)   // forearm
        b.ell(3, -146f, 76f, 23f, 21f, 0xFFFF7A7AL)          // hand
        b.cap(4,  50f, -90f,  105f, -15f, 18f, 0xFFFFA53AL)
        b.cap(5, 105f, -15f,  140f,  55f, 16f, 0xFFFFCF3AL)
        b.ell(5, 146f, 76f, 23f, 21f, 0xFFFFD54AL)
        b.pin(2, -50f, -90f); b.pin(3, -105f, -15f); b.pin(4, 50f, -90f); b.pin(5, 105f, -15f)

        // Head
        b.ell(1, -34f, -238f, 17f, 34f, 0xFFFFD25AL, -28f)   // ear tufts
        // The outer tufts pass ±28 as the positional rot argument; this centre tuft passes none,
        // so it keeps 0.
        b.ell(1,   0f, -252f, 16f, 36f, 0xFF2EC4B6L)
        b.ell(1,  34f, -238f, 17f, 34f, 0xFFFF8A2AL, 28f)
        // Added after the tufts, so the head ellipse follows them in the list.
        b.ell(1,   0f, -172f, 64f, 62f, 0xFFFF8DB8L)          // head
        // Facial details pass shadow = false; the larger body shapes keep the default of true.
        b.ell(1, -23f, -182f, 15f, 16f, 0xFFFFFFFFL, shadow = false)   // eyes
        b.ell(1,  23f, -182f, 15f, 16f, 0xFFFFFFFFL, shadow = false)
        b.ell(1, -20f, -179f, 7.5f, 8f, 0xFF231A3DL, shadow = false)   // pupils
        b.ell(1,  26f, -179f, 7.5f, 8f, 0xFF231A3DL, shadow = false)
        // Blush and eyes reuse mirrored x values with the same y, keeping the face symmetric.
        b.ell(1, -42f, -155f, 11f, 7f, 0x66FF4D6DL, shadow = false)    // blush
        b.ell(1,  42f, -155f, 11f, 7f, 0x66FF4D6DL, shadow = false)
        // mouth
        b.smile(1, 0f, -158f, 17f, 14f, 0xFF7A1E3AL)
        // The head pin at (0, -110), the head bone's first point, is the final part. The function
        // returns its ArrayList.add result, which is true.
        return b.pin(1, 0f, -110f)
    }

    // ── Cat ─────────────────────────────────────────────────────────────
    private fun cat(b: PartBuilder): Boolean {
        // Three shared colours keep the fur, stripes and light areas consistent across parts.
        val fur = 0xFFFF9F43L; val dark = 0xFFE07B22L; val cream = 0xFFFFE7C2L
        // Tail + two-bone legs (hip→knee→foot).
        b.cap(0, 40f, 50f, 120f, 10f, 13f, dark)         // tail (base)
        // Two capsules on the torso bone form a bent tail. Their shared point is (120, 10), and
        // they are added before the body.
        b.cap(0, 120f, 10f, 140f, -70f, 12f, fur)        // tail (tip)
        b.cap(6, -28f,  60f, -38f, 170f, 21f, fur)
        b.cap(7, -38f, 170f, -42f, 255f, 19f, fur)
        b.ell(7, -46f, 276f, 30f, 17f, cream)           // paw
        b.cap(8,  28f,  60f,  38f, 170f, 21f, fur)
        b.cap(9,  38f, 170f,  42f, 255f, 19f, fur)
        b.ell(9,  46f, 276f, 30f, 17f, cream)
        b.pin(6, -28f, 60f); b.pin(7, -38f, 170f); b.pin(8, 28f, 60f); b.pin(9, 38f, 170f)

        b.rr(0, -62f, -118f, 62f, 80f, 50f, fur)
        // The chest ellipse is added after the body rectangle and passes shadow = false.
        b.ell(0, 0f, -10f, 40f, 62f, cream, shadow = false)   // chest
        // Each stripe is a triangle whose two outer points sit on the body edge (±62). The set is
        // mirrored left and right.
        b.poly(0, dark, false, -62f, -80f, -30f, -74f, -62f, -64f)   // stripes
        b.poly(0, dark, false,  62f, -80f,  30f, -74f,  62f, -64f)
        b.poly(0, dark, false, -62f, -40f, -34f, -34f, -62f, -24f)
        b.poly(0, dark, false,  62f, -40f,  34f, -34f,  62f, -24f)

        b.cap(2, -50f, -90f, -105f, -15f, 17f, fur)
        b.cap(3, -105f, -15f, -140f, 55f, 15f, fur)
        b.ell(3, -144f, 72f, 21f, 19f, cream)
        b.cap(4,  50f, -90f,  105f, -15f, 17f, fur)
        b.cap(5, 105f, -15f,  140f,  55f, 15f, fur)
        b.ell(5, 144f, 72f, 21f, 19f, cream)
        b.pin(2, -50f, -90f); b.pin(3, -105f, -15f); b.pin(4, 50f, -90f); b.pin(5, 105f, -15f)

        // Head: ears, face, nose, mouth and whiskers.
        b.poly(1, fur, true,  -66f, -190f, -54f, -268f, -16f, -222f)   // ear outer L
        // The outer ears pass shadow = true positionally; the pink inner ears below pass false.
        b.poly(1, fur, true,   66f, -190f,  54f, -268f,  16f, -222f)   // ear outer R
        b.poly(1, 0xFFFFB3C7L, false, -54f, -205f, -50f, -250f, -28f, -222f)   // ear inner L
        b.poly(1, 0xFFFFB3C7L, false,  54f, -205f,  50f, -250f,  28f, -222f)   // ear inner R
        // The head ellipse is added after the ears, so the ears precede it in the list.
        b.ell(1,   0f, -172f, 72f, 60f, fur)                         // head
        b.ell(1,   0f, -150f, 34f, 24f, cream, shadow = false)       // muzzle
        b.ell(1, -26f, -184f, 13f, 15f, 0xFF2E7D32L, shadow = false) // eyes
        b.ell(1,  26f, -184f, 13f, 15f, 0xFF2E7D32L, shadow = false)
        b.ell(1, -26f, -184f, 5f, 12f, 0xFF15121FL, shadow = false)  // pupils
        b.ell(1,  26f, -184f, 5f, 12f, 0xFF15121FL, shadow = false)
        b.poly(1, 0xFFE85A7AL, false, -8f, -160f, 8f, -160f, 0f, -150f)   // nose
        // The smile adds a polygon that carries the mouth role.
        b.smile(1, 0f, -144f, 10f, 7f, 0xFF7A3A1AL)
        // whiskers
        b.line(1, 3f, 0xFF5A3A1AL, -30f, -150f, -78f, -158f)
        // Each whisker is a two-point Stroke, 3 local units wide before scaling.
        b.line(1, 3f, 0xFF5A3A1AL, -30f, -144f, -78f, -138f)
        b.line(1, 3f, 0xFF5A3A1AL, 30f, -150f, 78f, -158f)
        b.line(1, 3f, 0xFF5A3A1AL, 30f, -144f, 78f, -138f)
        // The head pin closes the list and supplies the return value.
        return b.pin(1, 0f, -110f)
    }

    // ── Robo ────────────────────────────────────────────────────────────
    private fun robo(b: PartBuilder): Boolean {
        // Four shared colours; glow is used for one chest light, the eyes and the mouth.
        val metal = 0xFFA7B4D0L; val body = 0xFF6F7FB0L; val dark = 0xFF3B4466L
        val glow = 0xFF4DF0FFL
        // Two-bone legs + boots.
        b.cap(6, -28f,  60f, -38f, 170f, 19f, metal)
        b.cap(7, -38f, 170f, -42f, 255f, 17f, metal)
        // The boot is a rounded rectangle on the shin bone, spanning x -78..-12 under the foot.
        b.rr(7, -78f, 258f, -12f, 292f, 12f, dark)       // boot
        b.cap(8,  28f,  60f,  38f, 170f, 19f, metal)
        b.cap(9,  38f, 170f,  42f, 255f, 17f, metal)
        b.rr(9,  12f, 258f,  78f, 292f, 12f, dark)
        // Robot pins pass dark instead of the builder's default pin colour.
        b.pin(6, -28f, 60f, dark); b.pin(7, -38f, 170f, dark); b.pin(8, 28f, 60f, dark); b.pin(9, 38f, 170f, dark)

        b.rr(0, -70f, -120f, 70f, 76f, 22f, body)
        // shadow is the eighth positional argument here (false).
        b.rr(0, -40f, -84f, 40f, -10f, 12f, 0xFF2B3354L, false) // chest panel
        b.ell(0, -16f, -48f, 9f, 9f, 0xFFFF5CAAL, shadow = false)
        b.ell(0, 14f, -48f, 9f, 9f, glow, shadow = false)
        b.rr(0, -30f, 18f, 30f, 34f, 6f, 0xFFFFC94DL, false)    // badge

        // Two-bone arms + claw hands.
        b.cap(2, -50f, -90f, -105f, -15f, 16f, metal)
        b.cap(3, -105f, -15f, -140f, 55f, 14f, metal)
        // The claw is a five-point polygon on the forearm bone, starting below its end at (-140,
        // 60).
        b.poly(3, dark, true, -160f, 60f, -120f, 60f, -128f, 92f, -140f, 78f, -152f, 92f)   // claw hand
        b.cap(4,  50f, -90f,  105f, -15f, 16f, metal)
        b.cap(5, 105f, -15f,  140f,  55f, 14f, metal)
        b.poly(5, dark, true,  160f, 60f,  120f, 60f,  128f, 92f,  140f, 78f,  152f, 92f)    // claw hand
        b.pin(2, -50f, -90f, dark); b.pin(3, -105f, -15f, dark); b.pin(4, 50f, -90f, dark); b.pin(5, 105f, -15f, dark)

        // Head: shell + screen + eyes + mouth
        b.cap(1, 0f, -230f, 0f, -270f, 5f, dark)        // antenna stalk
        // The bulb sits just above the stalk's second point (0, -270).
        b.ell(1, 0f, -276f, 13f, 13f, 0xFFFF5C5CL)      // antenna bulb
        // The shell spans -240..-118, so its bottom edge is near the head bone's first point (0,
        // -110).
        b.rr(1, -72f, -240f, 72f, -118f, 30f, metal) // shell
        b.rr(1, -56f, -222f, 56f, -146f, 22f, 0xFF1F2440L, false) // screen
        b.ell(1, -24f, -186f, 15f, 15f, glow, shadow = false)         // eyes
        b.ell(1,  24f, -186f, 15f, 15f, glow, shadow = false)
        b.ell(1, -24f, -186f, 6f, 6f, 0xFFFFFFFFL, shadow = false)
        b.ell(1,  24f, -186f, 6f, 6f, 0xFFFFFFFFL, shadow = false)
        // This mouth is a rounded rectangle rather than a smile, so it gets its role by hand on
        // the next line.
        b.rr(1, -20f, -162f, 20f, -154f, 4f, glow, false)             // mouth
        (b.out.last() as Part).role = "mouth"
        // The ear cups are added after the shell and screen.
        b.ell(1, -80f, -180f, 10f, 22f, dark)           // ear cups
        b.ell(1, 80f, -180f, 10f, 22f, dark)
        // The head pin uses the dark colour, like the other robot pins.
        return b.pin(1, 0f, -110f, dark)
    }

    // ── Bear ────────────────────────────────────────────────────────────
    private fun bear(b: PartBuilder): Boolean {
        // fur, dark and light are shared by the limbs, paws and face.
        val fur = 0xFF9C6644L; val dark = 0xFF7A4B2EL; val light = 0xFFE9C9A0L
        // Two-bone legs + paw pads.
        b.cap(6, -28f,  60f, -38f, 170f, 24f, fur)
        b.cap(7, -38f, 170f, -42f, 255f, 22f, fur)
        // The dark foot ellipse is added on the shin. The light pads come later, so they follow
        // both feet in the list.
        b.ell(7, -48f, 276f, 33f, 19f, dark)
        b.cap(8,  28f,  60f,  38f, 170f, 24f, fur)
        b.cap(9,  38f, 170f,  42f, 255f, 22f, fur)
        b.ell(9,  48f, 276f, 33f, 19f, dark)
        b.ell(7, -48f, 272f, 15f, 8f, light, shadow = false)
        b.ell(9,  48f, 272f, 15f, 8f, light, shadow = false)
        b.pin(6, -28f, 60f); b.pin(7, -38f, 170f); b.pin(8, 28f, 60f); b.pin(9, 38f, 170f)

        // This body is an ellipse rather than the rounded rectangle the other puppets use.
        b.ell(0, 0f, -18f, 78f, 102f, fur)
        b.ell(0, 0f, 0f, 46f, 62f, light, shadow = false)
        // A rounded bar plus two triangles meeting near x = 0 at y = -104, all on the torso just
        // below the neck.
        b.rr(0, -30f, -112f, 30f, -96f, 8f, 0xFFE84677L, false)
        b.poly(0, 0xFFE84677L, true, -46f, -122f, -4f, -104f, -46f, -86f)
        b.poly(0, 0xFFE84677L, true, 46f, -122f, 4f, -104f, 46f, -86f)

        b.cap(2, -50f, -90f, -105f, -15f, 20f, fur)
        b.cap(3, -105f, -15f, -140f, 55f, 18f, fur)
        b.ell(3, -146f, 74f, 24f, 22f, dark)
        b.cap(4,  50f, -90f,  105f, -15f, 20f, fur)
        b.cap(5, 105f, -15f,  140f,  55f, 18f, fur)
        b.ell(5, 146f, 74f, 24f, 22f, dark)
        b.pin(2, -50f, -90f); b.pin(3, -105f, -15f); b.pin(4, 50f, -90f); b.pin(5, 105f, -15f)

        // Head
        b.ell(1, -56f, -226f, 26f, 26f, fur); b.ell(1, 56f, -226f, 26f, 26f, fur)
        // Inner ear discs share the outer ears' centres at half their radius.
        b.ell(1, -56f, -226f, 13f, 13f, light, shadow = false)
        b.ell(1, 56f, -226f, 13f, 13f, light, shadow = false)
        // The head ellipse is added after the ears.
        b.ell(1, 0f, -170f, 74f, 64f, fur)
        b.ell(1, 0f, -146f, 34f, 25f, light, shadow = false)
        b.ell(1, 0f, -158f, 12f, 8f, 0xFF2A1A12L, shadow = false)            // nose
        b.ell(1, -28f, -186f, 9f, 10f, 0xFF2A1A12L, shadow = false)          // eyes
        b.ell(1,  28f, -186f, 9f, 10f, 0xFF2A1A12L, shadow = false)
        // The eye shines are offset up and to the right of each eye centre by (3, -3).
        b.ell(1, -25f, -189f, 3f, 3f, 0xFFFFFFFFL, shadow = false)           // eye shine
        b.ell(1,  31f, -189f, 3f, 3f, 0xFFFFFFFFL, shadow = false)
        b.ell(1, -48f, -152f, 11f, 7f, 0x66FF6D8AL, shadow = false)          // blush
        b.ell(1,  48f, -152f, 11f, 7f, 0x66FF6D8AL, shadow = false)
        // The smile adds a polygon with the mouth role.
        b.smile(1, 0f, -146f, 12f, 10f, 0xFF5A2A1AL)  // mouth
        // The head pin is last; it returns true.
        return b.pin(1, 0f, -110f)
    }

    // ── Frog ────────────────────────────────────────────────────────────
    private fun frog(b: PartBuilder): Boolean {
        // green, dark and belly cover the skin, feet and spots.
        val green = 0xFF5BC25BL; val dark = 0xFF3E9A47L; val belly = 0xFFDDF7A0L
        // two-bone folded hind legs (hip→knee→foot) + a long toe
        b.cap(6, -28f,  60f, -38f, 170f, 18f, green)
        b.cap(7, -38f, 170f, -42f, 255f, 16f, green)
        // The foot is a six-point polygon hanging from the shin end, spreading from x = 0 out to x
        // = -90.
        b.poly(7, dark, true, -42f, 252f, -90f, 290f, -62f, 282f, -44f, 296f, -26f, 282f, 0f, 290f)
        b.cap(8,  28f,  60f,  38f, 170f, 18f, green)
        b.cap(9,  38f, 170f,  42f, 255f, 16f, green)
        b.poly(9, dark, true, 42f, 252f, 90f, 290f, 62f, 282f, 44f, 296f, 26f, 282f, 0f, 290f)
        b.pin(6, -28f, 60f); b.pin(7, -38f, 170f); b.pin(8, 28f, 60f); b.pin(9, 38f, 170f)

        // The body ellipse is followed by a smaller belly ellipse and three dark spots, all on the
        // torso.
        b.ell(0, 0f, -24f, 74f, 98f, green)
        b.ell(0, 0f, -4f, 50f, 70f, belly, shadow = false)
        // The spots are not mirrored; each has its own position and size.
        b.ell(0, -40f, -70f, 9f, 7f, dark, shadow = false) // spots
        b.ell(0, 44f, -40f, 7f, 6f, dark, shadow = false)
        b.ell(0, -46f, 20f, 8f, 6f, dark, shadow = false)

        b.cap(2, -50f, -90f, -105f, -15f, 15f, green)
        b.cap(3, -105f, -15f, -140f, 55f, 13f, green)
        b.ell(3, -146f, 72f, 22f, 16f, dark)
        b.cap(4,  50f, -90f,  105f, -15f, 15f, green)
        b.cap(5, 105f, -15f,  140f,  55f, 13f, green)
        b.ell(5, 146f, 72f, 22f, 16f, dark)
        b.pin(2, -50f, -90f); b.pin(3, -105f, -15f); b.pin(4, 50f, -90f); b.pin(5, 105f, -15f)

        // Head: bulging eyes over the top, wide smile, blush
        b.ell(1, 0f, -160f, 84f, 54f, green)
        // Eye bulges sit above the head ellipse at y = -212, on the head bone.
        b.ell(1, -42f, -212f, 32f, 32f, green); b.ell(1, 42f, -212f, 32f, 32f, green) // eye bulges
        // White eyes, then pupils, then shines, each layer smaller and added later.
        b.ell(1, -42f, -214f, 23f, 23f, 0xFFFFFFFFL, shadow = false)     // eyes
        b.ell(1,  42f, -214f, 23f, 23f, 0xFFFFFFFFL, shadow = false)
        b.ell(1, -38f, -212f, 11f, 12f, 0xFF1B1A2EL, shadow = false)     // pupils
        b.ell(1,  46f, -212f, 11f, 12f, 0xFF1B1A2EL, shadow = false)
        b.ell(1, -34f, -217f, 4f, 4f, 0xFFFFFFFFL, shadow = false)       // eye shine
        b.ell(1,  50f, -217f, 4f, 4f, 0xFFFFFFFFL, shadow = false)
        // The smile is centred on the head ellipse's centre (0, -160), so with w = 46 it spans x
        // -46..46.
        b.smile(1, 0f, -160f, 46f, 22f, 0xFFB8325AL)  // mouth
        // This pink ellipse is added after the smile, so it follows the mouth in the list.
        b.ell(1, 0f, -146f, 20f, 7f, 0xFFFF7A9CL, shadow = false)
        b.ell(1, -62f, -150f, 12f, 7f, 0x66FF6D8AL, shadow = false)      // blush
        b.ell(1, 62f, -150f, 12f, 7f, 0x66FF6D8AL, shadow = false)
        // The final head pin supplies the return value.
        return b.pin(1, 0f, -110f)
    }

    // ── Astro — chibi astronaut ──────────────────────────────────────────
    private fun astro(b: PartBuilder): Boolean {
        // visor is used only for the helmet's inner ellipse.
        val suit = 0xFFF1F3FAL; val grey = 0xFFC7CDE0L; val orange = 0xFFFF8A3DL; val visor = 0xFF2B3A67L
        // backpack behind everything
        b.rr(0, -64f, -110f, 64f, 30f, 22f, grey)
        // Two-bone legs + boots.
        b.cap(6, -28f,  60f, -38f, 170f, 22f, suit)
        // The shin capsule ends at y = 250, the same y where the boot rectangle begins.
        b.cap(7, -38f, 170f, -42f, 250f, 20f, suit)
        // The boot spans x -76..-10, i.e. under and outward of the shin end at -42.
        b.rr(7, -76f, 250f, -10f, 290f, 14f, grey)
        b.cap(8,  28f,  60f,  38f, 170f, 22f, suit)
        b.cap(9,  38f, 170f,  42f, 250f, 20f, suit)
        b.rr(9,  10f, 250f,  76f, 290f, 14f, grey)
        // The knee stripe is a very short capsule on the thigh bone. It uses the thigh's radius of
        // 22, so it reads as a band across the thigh.
        b.cap(6, -32f, 118f, -34f, 128f, 22f, orange, shadow = false)   // knee stripes
        b.cap(8,  32f, 118f,  34f, 128f, 22f, orange, shadow = false)
        // Astronaut pins use grey instead of the default colour.
        b.pin(6, -28f, 60f, grey); b.pin(7, -38f, 170f, grey); b.pin(8, 28f, 60f, grey); b.pin(9, 38f, 170f, grey)

        // The body is added after the backpack rectangle, which is also on the torso.
        b.rr(0, -60f, -120f, 60f, 76f, 40f, suit)
        b.rr(0, -36f, -80f, 36f, -24f, 10f, grey, false)   // chest pad
        b.ell(0, -16f, -52f, 8f, 8f, 0xFFFF5C5CL, shadow = false)
        b.ell(0, 6f, -52f, 8f, 8f, 0xFF4DD0E1L, shadow = false)
        b.rr(0, 14f, -60f, 28f, -44f, 3f, 0xFFFFC94DL, false)
        // The belt spans the body's full width, -60..60.
        b.rr(0, -60f, 10f, 60f, 26f, 4f, orange, false)    // belt

        // Two-bone arms + gloves.
        b.cap(2, -50f, -90f, -105f, -15f, 19f, suit)
        b.cap(3, -105f, -15f, -140f, 55f, 17f, suit)
        b.ell(3, -146f, 74f, 22f, 21f, grey)
        b.cap(4,  50f, -90f,  105f, -15f, 19f, suit)
        b.cap(5, 105f, -15f,  140f,  55f, 17f, suit)
        b.ell(5, 146f, 74f, 22f, 21f, grey)
        b.pin(2, -50f, -90f, grey); b.pin(3, -105f, -15f, grey); b.pin(4, 50f, -90f, grey); b.pin(5, 105f, -15f, grey)

        // The antenna leans from (52, -210) to (66, -262). Its tip ellipse is centred one unit
        // past that end.
        b.cap(1, 52f, -210f, 66f, -262f, 4f, grey)        // antenna
        b.ell(1, 67f, -266f, 9f, 9f, orange)              // antenna tip
        // The dome helmet is the head's main shape; the visor and face features follow it.
        b.ell(1, 0f, -176f, 80f, 76f, suit)               // dome helmet
        b.ell(1, 0f, -174f, 58f, 50f, visor, shadow = false)
        // The glint uses the named rot argument (-25), unscaled.
        b.ell(1, -22f, -196f, 18f, 9f, 0x88FFFFFFL, rot = -25f, shadow = false) // glint
        b.ell(1, 26f, -160f, 6f, 4f, 0x66FFFFFFL, shadow = false)               // cheek shine
        b.ell(1, -18f, -176f, 7f, 8f, 0xFFFFFFFFL, shadow = false)              // round eyes
        b.ell(1, 18f, -176f, 7f, 8f, 0xFFFFFFFFL, shadow = false)
        // The white smile reuses the mouth role through the builder.
        b.smile(1, 0f, -160f, 13f, 9f, 0xFFFFFFFFL)  // mouth
        // The head pin closes the list.
        return b.pin(1, 0f, -110f, grey)
    }

    // ── Dino ────────────────────────────────────────────────────────────
    private fun dino(b: PartBuilder): Boolean {
        // spike colours the tail spikes, back spines and crest.
        val green = 0xFF3DBE9EL; val dark = 0xFF26937AL; val belly = 0xFFFFE9A8L
        val spike = 0xFFFF8A3DL
        // tail first (with spikes), body draws over its root
        b.cap(0,  40f, 40f, 130f, 70f, 26f, green)
        // The second tail capsule continues from the first one's end (130, 70) with a thinner
        // radius.
        b.cap(0, 130f, 70f, 190f, 40f, 15f, green)
        // Tail spikes are torso-bound triangles placed along the tail capsules.
        b.poly(0, spike, true, 120f, 48f, 136f, 22f, 148f, 52f)          // tail spikes
        b.poly(0, spike, true, 160f, 40f, 178f, 18f, 184f, 46f)
        // Back spines sit to the right of the body at x 54..90.
        b.poly(0, spike, true, 54f, -60f, 84f, -64f, 64f, -36f)          // back spines
        b.poly(0, spike, true, 60f, -18f, 90f, -16f, 66f, 6f)

        // two-bone legs
        b.cap(6, -28f,  60f, -38f, 170f, 24f, green)
        // The shin capsule ends at 255; the foot ellipse below it reaches y = 294.
        b.cap(7, -38f, 170f, -42f, 255f, 22f, green)
        b.ell(7, -50f, 276f, 34f, 18f, dark)
        b.cap(8,  28f,  60f,  38f, 170f, 24f, green)
        b.cap(9,  38f, 170f,  42f, 255f, 22f, green)
        b.ell(9,  50f, 276f, 34f, 18f, dark)
        b.pin(6, -28f, 60f); b.pin(7, -38f, 170f); b.pin(8, 28f, 60f); b.pin(9, 38f, 170f)

        // The body is added after the tail and legs.
        b.rr(0, -66f, -120f, 66f, 80f, 52f, green)
        b.ell(0, -6f, -10f, 42f, 70f, belly, shadow = false)   // belly
        // The two belly lines are thin rounded rectangles, 6 units tall, with shadow passed
        // positionally as false.
        b.rr(0, -40f, -40f, 28f, -34f, 3f, 0x55D9A441L, false)  // belly lines
        b.rr(0, -40f, -4f, 28f, 2f, 3f, 0x55D9A441L, false)

        // Two-bone arms, short hands.
        b.cap(2, -50f, -90f, -105f, -15f, 15f, green)
        // The forearms are shorter here, ending at (±120, 15) instead of the usual (±140, 55).
        b.cap(3, -105f, -15f, -120f, 15f, 13f, green)
        b.ell(3, -126f, 28f, 18f, 16f, dark)
        b.cap(4,  50f, -90f,  105f, -15f, 15f, green)
        b.cap(5, 105f, -15f,  120f,  15f, 13f, green)
        b.ell(5, 126f, 28f, 18f, 16f, dark)
        b.pin(2, -50f, -90f); b.pin(3, -105f, -15f); b.pin(4, 50f, -90f); b.pin(5, 105f, -15f)

        // Head: crest, snout, nostrils, eyes, smile + teeth
        b.poly(1, spike, true, -20f, -224f, 0f, -262f, 20f, -224f)
        // The crest is two triangles on the head bone, added before the head shape.
        b.poly(1, spike, true, 18f, -222f, 46f, -250f, 50f, -212f)
        // A corner radius of 56 on a 114-unit-tall rectangle gives the head strongly rounded ends.
        b.rr(1, -72f, -232f, 72f, -118f, 56f, green)
        b.ell(1, 0f, -144f, 56f, 26f, 0xFF52D1B0L, shadow = false)  // snout
        // The nostrils are two small mirrored ellipses on the snout.
        b.ell(1, -18f, -150f, 5f, 3f, dark, shadow = false); b.ell(1, 18f, -150f, 5f, 3f, dark, shadow = false)
        b.ell(1, -32f, -190f, 15f, 16f, 0xFFFFFFFFL, shadow = false)    // eyes
        b.ell(1,  32f, -190f, 15f, 16f, 0xFFFFFFFFL, shadow = false)
        b.ell(1, -29f, -188f, 7.5f, 8.5f, 0xFF1B1A2EL, shadow = false)  // pupils
        b.ell(1,  35f, -188f, 7.5f, 8.5f, 0xFF1B1A2EL, shadow = false)
        // The smile spans x -26..26 below y = -138.
        b.smile(1, 0f, -138f, 26f, 12f, 0xFF1F5E4EL) // mouth
        // The teeth are added after the smile, so they follow the mouth polygon in the list.
        b.poly(1, 0xFFFFFFFFL, false, -14f, -134f, -8f, -124f, -2f, -134f)  // tooth
        b.poly(1, 0xFFFFFFFFL, false, 2f, -134f, 8f, -124f, 14f, -134f)
        // The head pin is last and its add result is returned.
        return b.pin(1, 0f, -110f)
    }

    /** Shared x/y/cap/ell/rr/poly/pin/line/smile writers for the puppets. */
    private class PartBuilder(val p: Project, val s: Float, val cx: Float, val cy: Float, val base: Int) {
        /**
         * Collects parts in call order. Builder methods return ArrayList.add's result, so the
         * puppet functions' Boolean comes from here.
         */
        val out = java.util.ArrayList<Element>()
        /**
         * Maps a local coordinate into project space: local 100 with cx = 540 and s = 1.2 gives
         * 660.
         */
        fun x(v: Float) = cx + v * s
        fun y(v: Float) = cy + v * s

        /**
         * Both endpoints go through x and y, and the radius is multiplied by s. Colours are
         * written as Long because values like 0xFF… do not fit an Int literal; toInt keeps their
         * low 32 bits.
         */
        fun cap(b: Int, x1: Float, y1: Float, x2: Float, y2: Float, r: Float, c: Long, shadow: Boolean = true) =
            out.add(Part(PartKind.CAPSULE, floatArrayOf(x(x1), y(y1), x(x2), y(y2), r * s), c.toInt(), bone = b + base, shadow = shadow))

        /**
         * The centre is mapped, both radii are scaled, and rot is stored unscaled in the fifth
         * slot.
         */
        fun ell(b: Int, x: Float, y: Float, rx: Float, ry: Float, c: Long, rot: Float = 0f, shadow: Boolean = true) =
            out.add(Part(PartKind.ELLIPSE, floatArrayOf(x(x), y(y), rx * s, ry * s, rot), c.toInt(), bone = b + base, shadow = shadow))

        /**
         * Left/top and right/bottom corners are mapped separately, and the corner radius is
         * scaled.
         */
        fun rr(b: Int, l: Float, t: Float, r: Float, bt: Float, rad: Float, c: Long, shadow: Boolean = true) =
            out.add(Part(PartKind.RRECT, floatArrayOf(x(l), y(t), x(r), y(bt), rad * s), c.toInt(), bone = b + base, shadow = shadow))

        /**
         * v holds x, y pairs: even indices go through x() and odd through y(). shadow has no
         * default, so every caller passes it.
         */
        fun poly(b: Int, c: Long, shadow: Boolean, vararg v: Float) =
            out.add(Part(PartKind.POLY, FloatArray(v.size) { i -> if (i % 2 == 0) x(v[i]) else y(v[i]) }, c.toInt(), bone = b + base, shadow = shadow))

        /**
         * A pin stores its centre and a radius of 6.5·s and never casts a shadow.
         */
        fun pin(b: Int, x: Float, y: Float, c: Long = 0xFFFFF3D6L) =
            out.add(Part(PartKind.PIN, floatArrayOf(x(x), y(y), 6.5f * s), c.toInt(), bone = b + base, shadow = false))

        /**
         * Same pairwise mapping as poly, but produces a Stroke whose width is scaled by s.
         */
        fun line(b: Int, w: Float, c: Long, vararg v: Float) =
            out.add(Stroke(FloatArray(v.size) { i -> if (i % 2 == 0) x(v[i]) else y(v[i]) }, c.toInt(), w * s, bone = b + base))

        /** Smile crescent with the `mouth` role. */
        fun smile(b: Int, x: Float, y: Float, w: Float, h: Float, c: Long) {
            // Collects 11 points sweeping half an ellipse below (x, y), since larger y is lower in
            // this frame.
            val v = ArrayList<Float>()
            // k = 0..10 gives 11 points; both ends are included, so the arc closes from right to
            // left.
            for (k in 0..10) {
                // k = 5 gives a = π/2, producing the lowest point (x, y + h). k = 0 gives (x + w,
                // y), and k = 10 gives (x - w, y).
                val a = Math.PI * k / 10
                v += x + w * kotlin.math.cos(a).toFloat()
                v += y + h * kotlin.math.sin(a).toFloat()
            }
            // The points are already local, so poly maps them. The polygon it adds is then
            // out.last(), which receives the mouth role.
            poly(b, c, false, *v.toFloatArray())
            (out.last() as Part).role = "mouth"
        }
    }
}
