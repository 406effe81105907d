/*
 * Builds the controls of a camera-follow editor: chips that choose which puppet a follow tracks or
 * toggle other puppets in its extra group, label formatters for slider values, and edit helpers.
 * Each edit helper calls editFollow with the given CamFollow, a key string and a block that
 * mutates the follow. Several helpers enforce limits inside that block: start and end stay at
 * least 0.1 apart, and the y dead zone is derived from the x value.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

private fun EditorState.lookThrough(on: Boolean) = changeLookThrough(on)

/**
 * One chip per puppet to add a follow on it. The puppet tracked by the follow that is
 * active at the current time shows as selected.
 */
@Composable
private fun FlowRowScope.puppetChips(p: Project, state: EditorState, existing: CamFollow?) {
    p.rig.puppets.indices.forEach { g ->
        val used = existing?.g == g && CameraFollow.active(p, state.time) != null
        JChip(
            label = state.puppetName(g),
            selected = used,
            onClick = remember(state, g) { { state.addFollow(g) } },
        )
    }
}

private fun startLabel(it: Float) = trf("%.2f sn", it)
/**
 * Caps the start at 0.1 below the end, e.g. en = 2.0 and v = 2.5 give st = 1.9.
 */
private fun EditorState.editStart(cf: CamFollow, v: Float) = editFollow(cf, "st") { c ->
    c.st = v.coerceAtMost(c.en - 0.1f)
}
private fun endLabel(it: Float) = trf("%.2f sn", it)
/**
 * Keeps en at least 0.1 above st, so the gap from the start edit holds from both sides.
 */
private fun EditorState.editEnd(cf: CamFollow, v: Float) = editFollow(cf, "en") { c ->
    c.en = v.coerceAtLeast(c.st + 0.1f)
}
private fun smoothingLabel(it: Float) = trf("%.2f sn", it)
private fun EditorState.editSmoothing(cf: CamFollow, v: Float) = editFollow(cf, "sm") { it.sm = v }
/**
 * The y dead zone is 0.75 of x, capped at 0.6: v = 0.4 gives 0.3, and v = 1.0 gives 0.6.
 */
private fun EditorState.editDeadZone(cf: CamFollow, v: Float) = editFollow(cf, "dz") { c ->
    c.dzx = v; c.dzy = (v * 0.75f).coerceAtMost(0.6f)
}
private fun EditorState.editLead(cf: CamFollow, v: Float) = editFollow(cf, "lead") { it.lead = v }
private fun blendLabel(it: Float) = trf("%.2f sn", it)
private fun EditorState.editBlend(cf: CamFollow, v: Float) = editFollow(cf, "bl") { it.bl = v }
private fun EditorState.editLockX(cf: CamFollow, on: Boolean) = editFollow(cf, "lx") { it.lx = on }
private fun EditorState.editLockY(cf: CamFollow, on: Boolean) = editFollow(cf, "ly") { it.ly = on }
/**
 * Turning this on copies the third element of cameraNow(); turning it off stores NaN.
 */
private fun EditorState.editZoomToggle(cf: CamFollow, on: Boolean) = editFollow(cf, "zt") { c ->
    c.z = if (on) cameraNow()[2] else Float.NaN
}
private fun EditorState.editZoom(cf: CamFollow, v: Float) = editFollow(cf, "z") { it.z = v }

/**
 * Turning this on sets az to 0.12, and turning it off sets it to 0.
 */
private fun EditorState.editAzimuthToggle(cf: CamFollow, on: Boolean) =
    editFollow(cf, "azt") { it.az = if (on) 0.12f else 0f }
private fun EditorState.editAzimuth(cf: CamFollow, v: Float) = editFollow(cf, "az") { it.az = v }

/**
 * Rounds to the nearest whole pixel, e.g. 12.6 shows as "13 px".
 */
private fun offsetXLabel(it: Float) = "${it.roundToInt()} px"
private fun EditorState.editOffsetX(cf: CamFollow, v: Float) = editFollow(cf, "ox") { it.ox = v }
private fun offsetYLabel(it: Float) = "${it.roundToInt()} px"
private fun EditorState.editOffsetY(cf: CamFollow, v: Float) = editFollow(cf, "oy") { it.oy = v }

/**
 * One chip per other puppet to toggle it in the follow's extra puppet group;
 * the puppet the follow tracks is left out.
 */
@Composable
private fun FlowRowScope.gridChips(p: Project, cf: CamFollow, state: EditorState) {
    p.rig.puppets.indices.filter { it != cf.g }.forEach { g ->
        val on = cf.gs.contains(g)
        JChip(
            label = state.puppetName(g),
            selected = on,
            onClick = remember(state, cf, g) {
                {
                    // The key includes g, so each puppet has its own edit key. Membership is read
                    // again from c.gs rather than from on, so gs = [1, 3] with g = 3 becomes [1],
                    // and with g = 2 becomes [1, 3, 2].
                    state.editFollow(cf, "gs$g") { c ->
                        c.gs = if (c.gs.contains(g)) c.gs.filterNot { it == g }.toIntArray()
                        else c.gs + g
                    }
                }
            },
        )
    }
}
