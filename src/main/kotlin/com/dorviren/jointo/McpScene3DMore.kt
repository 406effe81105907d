/*
 * Exposes 3D-scene tools for the MCP layer and builds a JSON view of the scene. Each editing tool
 * resolves the session's project and runs its edits inside OpsHub.macro on an EditorState. It then
 * passes the resulting change and JSON reply to McpTools.done. Mutations go through st.s3Edit or
 * dedicated st.s3* helpers, and bad input aborts with OpsError. Order matters: seekTo must set the
 * editor time before poses are evaluated or keys written, and the selection must be set before
 * argument-less helpers that act on it. Asset import and removal run outside any macro, through
 * Import3D and UserLibrary3D.
 */
package com.dorviren.jointo

import com.dorviren.jointo.scene3d.ActorModel
import com.dorviren.jointo.scene3d.Assets3D
import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.ClipModel
import com.dorviren.jointo.scene3d.HumanBone
import com.dorviren.jointo.scene3d.HumanoidMap
import com.dorviren.jointo.scene3d.Import3D
import com.dorviren.jointo.scene3d.Look3D
import com.dorviren.jointo.scene3d.MocapBridge
import com.dorviren.jointo.scene3d.ObjectModel
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.SceneModel
import com.dorviren.jointo.scene3d.Track3
import com.dorviren.jointo.scene3d.UserLibrary3D
import com.dorviren.jointo.scene3d.Vec3
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * More 3D scene tools: moving, duplicating and deleting items, position and bone keys,
 * the skeleton map, ground paths, motion-clip options, camera keys, the look, 3D asset
 * management and motion-capture recordings.
 */
object McpScene3DMore {

    /** Tools that remove data. */
    val DESTRUCTIVE = setOf(
        "scene3d_delete", "scene3d_delete_bone_keys", "scene3d_delete_path",
        "scene3d_delete_clip", "scene3d_delete_camera_keys", "scene3d_delete_asset",
    )

    /**
     * Unpacks the Pair returned by OpsHub.macro, so each editing tool hands its change and JSON
     * reply to McpTools.done in one call.
     */
    private fun done(s: McpSession, r: Pair<OpsHub.Change, JSONObject>) = McpTools.done(s, r.first, r.second)
    /**
     * Rounds to three decimals through Double. For example, 1.23456f times 1000 is 1234.56, which
     * rounds to 1235 and gives 1.235. The result is a Double, and every float this object writes
     * to JSON passes through here.
     */
    private fun Float.r3() = Math.round(this * 1000.0) / 1000.0
    /**
     * Writes a Vec3 as an {x, y, z} object with each component rounded by r3.
     */
    private fun Vec3.vj() = JSONObject().put("x", x.r3()).put("y", y.r3()).put("z", z.r3())

    /**
     * Every editing tool starts from here, so a project without a 3D scene fails with an error
     * naming scene3d_create before anything changes.
     */
    private fun sceneOf(st: EditorState): SceneModel =
        st.project.scene3d ?: throw OpsError("the project has no 3D scene (scene3d_create)")

    /**
     * Sets both the frame index and the time that later pose evaluation and key writes use. A
     * missing time resets to 0 rather than keeping the editor's current time. Negative times are
     * refused, and times past the project length are clamped: with totalSeconds 10, t = 12 seeks
     * to 10.
     */
    private fun seekTo(st: EditorState, t: Float?) {
        val p = st.project
        if (t == null) { st.frameIndex = 0; st.time = 0f; return }
        if (t < 0f) throw OpsError("time must be ≥ 0")
        // The frame is derived from the same clamped value stored in time, so the two stay
        // consistent.
        st.frameIndex = McpTools.frameOf(p, t.coerceAtMost(p.totalSeconds))
        st.time = t.coerceAtMost(p.totalSeconds)
    }

    /** Select an actor or object by id or case-insensitive name. */
    private fun select(st: EditorState, ref: String?): Any {
        // Resolves the reference in a fixed order: actor id, object id, actor name, object name.
        // An id therefore beats a name, and actors beat objects. The hit also becomes the editor
        // selection, which the argument-less s3Duplicate and s3DeleteSelected calls below act on.
        val m = sceneOf(st)
        // Checked after sceneOf, so a missing scene is reported ahead of a missing id.
        ref ?: throw OpsError("'id' is missing (scene3d_get_state lists actor and object ids)")
        val hit = m.actor(ref) ?: m.obj(ref)
            ?: m.actors.firstOrNull { it.name.equals(ref, ignoreCase = true) }
            ?: m.place.objects.firstOrNull { it.name.equals(ref, ignoreCase = true) }
            ?: throw OpsError("'$ref' is not an actor or object (actors: " +
                "${m.actors.joinToString { "${it.id} ${it.name}" }}; scene3d_get_state lists objects)")
        // The cast assumes the lookups yield only ActorModel or ObjectModel values; only the id is
        // stored as the selection.
        st.s3.selected = if (hit is ActorModel) hit.id else (hit as ObjectModel).id
        return hit
    }

    /** A humanoid bone by id or, case-insensitively, by its enum name. */
    private fun boneOf(v: String?): HumanBone {
        v ?: throw OpsError("'bone' is missing")
        // Tries the bone id first, then the enum constant name ignoring case. The error lists the
        // ids of HumanBone.BODY only.
        return HumanBone.byId(v) ?: HumanBone.entries.firstOrNull { it.name.equals(v, true) }
        ?: throw OpsError("unknown bone '$v' (valid: ${HumanBone.BODY.joinToString { it.id }})")
    }

    /**
     * Matches the clip id exactly, so a null id never matches. The message then lists every clip
     * as "id name", using the animation name where the clip name is blank.
     */
    private fun clipOf(a: ActorModel, id: String?): ClipModel =
        a.clips.firstOrNull { it.id == id } ?: throw OpsError(
            "clip '${id ?: ""}' not found on '${a.name}' " +
                "(clips: ${a.clips.joinToString { "${it.id} ${it.name.ifBlank { it.anim }}" }})")

    /**
     * Flattens each key to [t, v0, v1, …]. For example, a key at 1.5 s with values [0, 90, 0]
     * becomes [1.5, 0.0, 90.0, 0.0]. A null track returns the empty array through the elvis
     * return.
     */
    private fun keysJson(tr: Track3?): JSONArray {
        val a = JSONArray()
        for (k in tr?.keys ?: return a) {
            val j = JSONArray().put(k.t.r3())
            for (v in k.v) j.put(v.r3())
            a.put(j)
        }
        return a
    }

    /**
     * Builds the scene3d_get_state view from a project snapshot. Base transforms, clips and keys
     * are reported as stored. Actor poses, the active clip and camera values are evaluated at t,
     * which the tool clamps to at least 0.
     */
    fun state(p: Project, t: Float): JSONObject {
        val m = p.scene3d ?: throw OpsError("the project has no 3D scene (scene3d_create)")
        val o = JSONObject().put("project", p.id).put("layer", m.layer)
            .put("seconds", p.totalSeconds.r3()).put("time", t.r3())
        o.put("place", JSONObject().put("id", m.place.id).put("ground",
            JSONObject().put("kind", m.place.ground.kind).put("radius", m.place.ground.radius.r3())
                .put("color", OpsSchema.hex(m.place.ground.color))))

        // Objects are reported by their stored transform only; nothing here evaluates them at t.
        val objectsArr = JSONArray()
        for (ob in m.place.objects) objectsArr.put(JSONObject()
            .put("id", ob.id).put("name", ob.name).put("src", ob.src)
            .put("position", ob.pos.vj()).put("yaw", ob.yaw.r3()).put("scale", ob.scale.r3()))
        o.put("objects", objectsArr)

        val actorsArr = JSONArray()
        for (ac in m.actors) {
            // The evaluated pose at t goes under at_time, next to the stored base transform, so
            // callers see both.
            val now = Scene3DEval.actorAt(m, ac, t)
            val a = JSONObject().put("id", ac.id).put("name", ac.name).put("src", ac.src)
                .put("position", ac.pos.vj()).put("yaw", ac.yaw.r3()).put("scale", ac.scale.r3())
                .put("at_time", JSONObject().put("position", now.pos.vj()).put("yaw", now.yaw.r3())
                    .put("clip", Scene3DEval.clipAt(ac, t)?.clip?.id ?: JSONObject.NULL))
                .put("rig", JSONObject().put("auto", ac.rig.auto).put("manual", JSONObject(ac.rig.map.toMap())))
            // Clips are listed in list order; a blank name is replaced by the animation name, as
            // in clipOf's error text.
            val ca = JSONArray()
            for (c in ac.clips) ca.put(JSONObject().put("id", c.id).put("name", c.name.ifBlank { c.anim })
                .put("src", c.src).put("anim", c.anim).put("start", c.start.r3())
                .put("duration", c.duration.r3()).put("end", c.end.r3()).put("offset", c.offset.r3())
                .put("speed", c.speed.r3()).put("loop", c.loop).put("in_place", c.inPlace)
                .put("blend", c.blend.r3()))
            a.put("clips", ca)
            // The position and yaw entries appear only when their track holds keys, so an unkeyed
            // actor gets an empty keys object.
            val kj = JSONObject()
            ac.tracks["root.pos"]?.takeIf { it.keys.isNotEmpty() }?.let { kj.put("position", keysJson(it)) }
            ac.tracks["root.yaw"]?.takeIf { it.keys.isNotEmpty() }?.let { kj.put("yaw", keysJson(it)) }
            val bones = JSONObject()
            // Bone tracks are found by key pattern; for example, "bone.leftHand.rot" is reported
            // under "leftHand". Empty tracks are skipped, and the bones entry is left out when
            // none remain.
            for ((k, tr) in ac.tracks)
                if (k.startsWith("bone.") && tr.keys.isNotEmpty())
                    bones.put(k.removePrefix("bone.").removeSuffix(".rot"), keysJson(tr))
            if (bones.length() > 0) kj.put("bones", bones)
            a.put("keys", kj)
            // A missing path is written as JSON null. Points are [x, z] pairs, and the fields
            // even, face and smooth are renamed to step_sync, face_direction and smooth, the
            // argument names of scene3d_set_path.
            val path = ac.path
            a.put("path", if (path == null) JSONObject.NULL else JSONObject()
                .put("points", JSONArray().also { pa -> path.pts.forEach { pa.put(JSONArray().put(it[0].r3()).put(it[1].r3())) } })
                .put("start", path.start.r3()).put("end", path.end.r3())
                .put("step_sync", path.even).put("face_direction", path.face).put("smooth", path.smooth))
            actorsArr.put(a)
        }
        o.put("actors", actorsArr)

        // Keys are flattened by keysJson in the layout named by key_format; at_time holds the
        // values Scene3DEval.cameraValues gives for t.
        val c = m.camera
        o.put("camera", JSONObject().put("mode", c.mode).put("target", c.target)
            .put("yaw", c.yaw.r3()).put("pitch", c.pitch.r3()).put("distance", c.dist.r3()).put("fov", c.fov.r3())
            .put("look_at", c.at.vj()).put("smoothing", c.followSmooth.r3())
            .put("lead", c.followLead.r3()).put("height", c.followHeight.r3())
            .put("keys", keysJson(c.track))
            .put("key_format", "[t, yaw, pitch, distance, fov, look_x, look_y, look_z]")
            .put("at_time", JSONArray(Scene3DEval.cameraValues(m, t).map { it.r3() })))

        val light = JSONObject().put("preset", m.light.preset)
        val lightPoints = JSONArray()
        // Light points carry their list index, since they are reported without ids.
        m.light.points.forEachIndexed { i, pt ->
            lightPoints.put(JSONObject().put("index", i).put("position", pt.pos.vj())
                .put("color", OpsSchema.hex(pt.color)).put("power", pt.power.r3())
                .put("range", pt.range.r3()))
        }
        o.put("light", light.put("points", lightPoints))

        // Look fields are renamed to match scene3d_set_look's arguments: bands becomes tones and
        // inner becomes inner_lines.
        val l = m.look
        o.put("look", JSONObject().put("tones", l.bands).put("outline", l.outline.r3())
            .put("felt", l.felt.r3()).put("inner_lines", l.inner)
            .put("stitch", l.stitch).put("shadows", l.shadows))
        return o
    }

    /**
     * Each entry pairs a name, title, description and schema with a handler taking the session and
     * the arguments. scene3d_get_state and scene3d_get_bone_map pass an extra true and build their
     * reply without OpsHub.macro. scene3d_import and scene3d_delete_asset also skip the macro, but
     * work on the asset library instead of a project.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("scene3d_get_state", "Get 3D scene state",
            "The selected project's 3D scene with ids, to inspect before editing: place and " +
                "objects (position/yaw/scale), actors (base transform, evaluated position/yaw at " +
                "'time', clips, position/yaw/bone keys, ground path, bone map), camera (values, keys, " +
                "follow settings), lights and look.",
            S.obj("time" to S.num("seconds for evaluated positions (default 0)")),
            true
        ) { s, a -> McpResult.json(state(OpsHub.snapshot(McpTools.projectOf(s)),
            (A.num(a, "time") ?: 0f).coerceAtLeast(0f))) },

        McpTool("scene3d_update_actor", "Move / rotate / scale 3D item",
            "Transform an actor or object like the gizmo / sliders: x, y (height), z metres, " +
                "yaw degrees, scale (actors 0.2..4, objects 0.1..5), name; ground:true snaps it to " +
                "the floor. For an actor with position keys the change becomes a key at 'time'; an " +
                "actor on a ground path moves the whole path.",
            S.obj("id" to S.str("actor or object id / name"),
                "x" to S.num("m"), "y" to S.num("height m"),
                "z" to S.num("m"), "yaw" to S.num("degrees"),
                "scale" to S.num("size factor"), "name" to S.str(""),
                "ground" to S.bool("snap to the floor (y = 0)"),
                "time" to S.num("seconds (actors with keys)"),
                required = listOf("id"))
        ) { s, a -> done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B dönüştür")) { st ->
            val m = sceneOf(st)
            // Seeking comes before the actor pose is evaluated, so missing axes are filled from
            // the pose at the requested time; with no time the actor is evaluated at 0.
            seekTo(st, A.num(a, "time"))
            val hit = select(st, A.str(a, "id"))
            // Names longer than 40 characters are cut rather than refused.
            val name = A.str(a, "name")?.take(40)
            when (hit) {
                is ActorModel -> {
                    // Missing axes keep the evaluated values: giving only x = 2 to an actor at (1,
                    // 0, 3) sends (2, 0, 3). The position is passed as null when none of x, y or z
                    // is given, and yaw as null when absent.
                    val cur = Scene3DEval.actorAt(m, hit, st.time)
                    if (a.has("x") || a.has("y") || a.has("z") || a.has("yaw"))
                        st.s3Edit { st.s3SetActorPose(hit,
                            if (a.has("x") || a.has("y") || a.has("z")) Vec3(
                                A.num(a, "x") ?: cur.pos.x,
                                A.num(a, "y") ?: cur.pos.y,
                                A.num(a, "z") ?: cur.pos.z) else null,
                            A.num(a, "yaw")) }
                    // Scale limits differ by kind: 0.2..4 for actors here, and 0.1..5 for objects
                    // below.
                    McpFilmMore.range(a, "scale", 0.2f, 4f)?.let { sc -> st.s3Edit { hit.scale = sc } }
                    name?.let { n -> st.s3Edit { hit.name = n } }
                }
                is ObjectModel -> {
                    // Objects have no keys, so a time argument is refused for them.
                    if (a.has("time")) throw OpsError("'time' is for actors (objects have no keys)")
                    // The object position is rewritten on every call, taking unchanged components
                    // from the current position; yaw is set only when given. Objects change their
                    // base transform directly.
                    st.s3Edit { hit.pos = Vec3(A.num(a, "x") ?: hit.pos.x,
                        A.num(a, "y") ?: hit.pos.y, A.num(a, "z") ?: hit.pos.z)
                        A.num(a, "yaw")?.let { y -> hit.yaw = y } }
                    McpFilmMore.range(a, "scale", 0.1f, 5f)?.let { sc -> st.s3Edit { hit.scale = sc } }
                    name?.let { n -> st.s3Edit { hit.name = n } }
                }
            }
            // Runs after all transform edits, so the snap sees the values just written.
            if (A.bool(a, "ground") == true) st.s3Ground()
            // Actors are evaluated again at st.time after the edits, so the reply shows the
            // resulting pose; objects report their stored transform.
            JSONObject().also { o ->
                when (hit) {
                    is ActorModel -> { val now = Scene3DEval.actorAt(m, hit, st.time)
                        o.put("actor_id", hit.id).put("position", now.pos.vj())
                            .put("yaw", now.yaw.r3()).put("scale", hit.scale.r3()) }
                    is ObjectModel -> o.put("object_id", hit.id).put("position", hit.pos.vj())
                        .put("yaw", hit.yaw.r3()).put("scale", hit.scale.r3())
                }
            }
        }) },

        McpTool("scene3d_duplicate", "Duplicate 3D item",
            "Duplicate an actor (with its clips, keys and path; placed 0.7 m to the side) or an " +
                "object. Returns new_id.",
            S.obj("id" to S.str("actor or object id / name"),
                required = listOf("id"))
        ) { s, a -> done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B çoğalt")) { st ->
            select(st, A.str(a, "id")); val before = st.s3.selected
            // s3Duplicate takes no argument and acts on the selection set by select. Success is
            // detected by the selection moving to a different, non-null id; otherwise the call
            // fails.
            st.s3Duplicate()
            val nid = st.s3.selected
            if (nid != null && nid != before) JSONObject().put("new_id", nid)
            else throw OpsError("could not duplicate")
        }) },

        McpTool("scene3d_delete", "Delete 3D item",
            "Delete an actor (with its clips, keys and path) or an object from the 3D scene.",
            S.obj("id" to S.str("actor or object id / name"),
                required = listOf("id"))
        ) { s, a -> done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B sil")) { st ->
            select(st, A.str(a, "id"))
            // Deletion also works on the selection set just above; a false result aborts with an
            // error. The reply gives the remaining actor and object counts.
            if (!st.s3DeleteSelected()) throw OpsError("could not delete")
            JSONObject().put("actors", sceneOf(st).actors.size).put("objects", sceneOf(st).place.objects.size)
        }) },

        McpTool("scene3d_key_actor", "Key 3D actor position",
            "Write a position + facing key for an actor at 'time' (like Position key): its current " +
                "place, or x / z / y / yaw if given. Keys are interpolated smoothly; the first key " +
                "also pins the start (0 s).",
            S.obj("actor" to S.str("actor id or name"),
                "time" to S.num("seconds"), "x" to S.num("m"),
                "y" to S.num("height m"), "z" to S.num("m"),
                "yaw" to S.num("degrees"),
                required = listOf("time"))
        ) { s, a -> done(s, OpsHub.macro(McpTools.projectOf(s), tr("Konum anahtarı")) { st ->
            val m = sceneOf(st)
            // The actor must be selected explicitly here, because s3KeyActor takes no actor
            // argument.
            val ac = McpStudio.actorOf(st, A.str(a, "actor"))
            st.s3.selected = ac.id
            // The schema requires time, but a missing value still falls back to 0 through seekTo.
            seekTo(st, A.num(a, "time"))
            // Keying happens first, at the current place. Any explicit x, y, z or yaw is then
            // applied through s3SetActorPose at the same st.time, with missing axes filled from
            // the pose evaluated after keying.
            st.s3KeyActor()
            if (a.has("x") || a.has("y") || a.has("z") || a.has("yaw")) {
                val cur = Scene3DEval.actorAt(m, ac, st.time)
                st.s3Edit { st.s3SetActorPose(ac,
                    if (a.has("x") || a.has("y") || a.has("z")) Vec3(
                        A.num(a, "x") ?: cur.pos.x, A.num(a, "y") ?: cur.pos.y,
                        A.num(a, "z") ?: cur.pos.z) else null,
                    A.num(a, "yaw")) }
            }
            // Reports the size of the root.pos track, or 0 when the actor has none.
            JSONObject().put("time", st.time.r3())
                .put("position_keys", ac.tracks["root.pos"]?.keys?.size ?: 0)
        }) },

        McpTool("scene3d_pose_bone", "Pose 3D bone",
            "Key an extra local rotation (Euler degrees x, y, z) on one humanoid bone of an actor " +
                "at 'time', on top of its motion clip (like Bone pose). Bones: hips, spine, chest, " +
                "neck, head, leftUpperArm, leftLowerArm, leftHand, rightUpperArm…, leftUpperLeg, " +
                "leftLowerLeg, leftFoot… (VRM names).",
            S.obj("actor" to S.str("actor id or name"),
                "bone" to S.str("VRM humanoid bone name"),
                "rotation" to S.anyObj("{x, y, z} degrees"),
                "time" to S.num("seconds"),
                required = listOf("bone", "rotation"))
        ) { s, a -> val b = boneOf(A.str(a, "bone"))
            // The bone, rotation object and angle limits are checked before OpsHub.macro, so bad
            // input fails before any edit begins.
            val r = a.optJSONObject("rotation")
                ?: throw OpsError("'rotation' must be an object {x, y, z} in degrees")
            // Missing axes default to 0: {"x": 30} keys the rotation (30, 0, 0).
            val v = floatArrayOf(A.num(r, "x") ?: 0f, A.num(r, "y") ?: 0f,
                A.num(r, "z") ?: 0f)
            // Each angle must lie within ±360 degrees; y = -400 is refused.
            if (v.any { abs(it) > 360f })
                throw OpsError("rotation angles must be within ±360 degrees")
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("Kemik pozu")) { st ->
                val ac = McpStudio.actorOf(st, A.str(a, "actor"))
                // Without a time, the bone is keyed at 0.
                seekTo(st, A.num(a, "time"))
                st.s3KeyBone(ac, b, v, true)
                JSONObject().put("bone", b.id).put("time", st.time.r3())
                    .put("keys", ac.tracks[ActorModel.boneTrack(b)]?.keys?.size ?: 0)
            }) },

        McpTool("scene3d_delete_bone_keys", "Delete 3D bone keys",
            "Remove every pose key of one bone of an actor (Delete this bone's keys).",
            S.obj("actor" to S.str("actor id or name"),
                "bone" to S.str("VRM humanoid bone name"),
                required = listOf("bone"))
        ) { s, a -> val b = boneOf(A.str(a, "bone"))
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("Kemik anahtarlarını sil")) { st ->
                val ac = McpStudio.actorOf(st, A.str(a, "actor"))
                // The key count is taken before removal for the reply. Zero keys is reported as an
                // error rather than making an empty edit.
                val n = ac.tracks[ActorModel.boneTrack(b)]?.keys?.size ?: 0
                if (n == 0) throw OpsError("'${ac.name}' has no keys on bone ${b.id}")
                // Drops the whole track entry rather than clearing its keys, so scene3d_get_state
                // no longer lists the bone.
                st.s3Edit { ac.tracks.remove(ActorModel.boneTrack(b)) }
                JSONObject().put("removed", n)
            }) },

        McpTool("scene3d_set_path", "Set 3D ground path",
            "Make an actor walk along a ground path (like Draw path): points [[x,z],…] metres " +
                "(≥ 2, smooth curve through them) starting at 'start' seconds. Adds a walk clip if " +
                "none plays there; the duration follows the walk speed so feet do not slide. " +
                "step_sync (default true), face_direction (default true), smooth start/stop (when " +
                "step_sync is off). Replaces an existing path.",
            S.obj("actor" to S.str("actor id or name"),
                "points" to S.arr(JSONObject().put("type", "array")
                    .put("items", JSONObject().put("type", "number")), "[[x, z], …] metres"),
                "start" to S.num("seconds (default 0)"),
                "step_sync" to S.bool(""), "face_direction" to S.bool(""),
                "smooth" to S.bool(""),
                required = listOf("points"))
        ) { s, a ->
            val arr = a.optJSONArray("points") ?: throw OpsError("'points' must be an array of [x, z] pairs")
            // Every point must be a two-element array of finite numbers within ±200 m. For
            // example, [[0,0],[3,4]] passes, while [[0,0,1]] fails on length and [[250,0]] fails
            // on range.
            val pts = (0 until arr.length()).map { i ->
                val p = arr.optJSONArray(i) ?: throw OpsError("points[$i] must be [x, z]")
                if (p.length() != 2) throw OpsError("points[$i] must be [x, z]")
                floatArrayOf(p.getDouble(0).toFloat(), p.getDouble(1).toFloat())
                    .also { v -> if (v.any { !it.isFinite() || abs(it) > 200f })
                        throw OpsError("points[$i] must be within ±200 m") }
            }
            // Only the count is checked here; the points are otherwise accepted as given.
            if (pts.size < 2) throw OpsError("a path needs at least 2 points")
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("Zemin yolu")) { st ->
                val ac = McpStudio.actorOf(st, A.str(a, "actor"))
                // The model must load before the path is drafted; otherwise the call fails with no
                // edit made.
                if (Assets3D.get(ac.src) == null) throw OpsError("the actor's model could not be loaded")
                // s3FinishPath takes no arguments, so the selection, the start time (through
                // seekTo) and pathDraft must all be set before it runs.
                st.s3.selected = ac.id
                seekTo(st, A.num(a, "start"))
                st.s3.pathDraft = pts
                st.s3FinishPath()
                // If no path was made, the editor's message is reported when it has one.
                val pa = ac.path ?: throw OpsError(st.message ?: "the path could not be made")
                // Options are applied after the path exists, each as its own edit. Options left
                // out keep whatever s3FinishPath set.
                A.bool(a, "step_sync")?.let { v -> st.s3Edit { pa.even = v } }
                A.bool(a, "face_direction")?.let { v -> st.s3Edit { pa.face = v } }
                A.bool(a, "smooth")?.let { v -> st.s3Edit { pa.smooth = v } }
                // The clip count is returned alongside the path span and point count.
                JSONObject().put("start", pa.start.r3()).put("end", pa.end.r3())
                    .put("points", pa.pts.size).put("clips", ac.clips.size)
            }) },

        McpTool("scene3d_delete_path", "Delete 3D ground path",
            "Remove an actor's ground path (its clips stay).",
            S.obj("actor" to S.str("actor id or name"))
        ) { s, a -> done(s, OpsHub.macro(McpTools.projectOf(s), tr("Yolu sil")) { st ->
            val ac = McpStudio.actorOf(st, A.str(a, "actor"))
            // Only the path field is cleared; the actor's clips are left in place.
            if (ac.path == null) throw OpsError("'${ac.name}' has no path")
            st.s3Edit { ac.path = null }
            JSONObject().put("actor_id", ac.id)
        }) },

        McpTool("scene3d_update_clip", "Update 3D motion clip",
            "Options of an actor's motion clip block: start (s) or start_at_time:true, duration " +
                "0.2..60 s, speed 0.25..3, loop, in_place (false = root motion moves the actor), " +
                "blend 0..1.5 s (cross-fade from the previous clip).",
            S.obj("actor" to S.str("actor id or name"),
                "clip" to S.str("clip id"), "start" to S.num("seconds"),
                "duration" to S.num("0.2..60 s"), "speed" to S.num("0.25..3"),
                "loop" to S.bool(""), "in_place" to S.bool(""),
                "blend" to S.num("0..1.5 s"),
                required = listOf("clip"))
        ) { s, a -> done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B klip")) { st ->
            val ac = McpStudio.actorOf(st, A.str(a, "actor"))
            // The clip is resolved by exact id before any option is applied, so an unknown id
            // changes nothing.
            val c = clipOf(ac, A.str(a, "clip"))
            A.num(a, "start")?.let { v ->
                if (v < 0f) throw OpsError("start must be ≥ 0")
                // After a start change, clips are re-sorted by start so list order follows the
                // timeline. For example, moving the first of clips at 0 s and 4 s to 6 s puts it
                // last.
                st.s3Edit { c.start = v; if (ac.clips.size > 1) ac.clips.sortWith(compareBy { it.start }) }
            }
            // Duration, speed and blend go through McpFilmMore.range with the bounds given in the
            // description.
            McpFilmMore.range(a, "duration", 0.2f, 60f)?.let { d -> st.s3Edit { c.duration = d } }
            McpFilmMore.range(a, "speed", 0.25f, 3f)?.let { sp -> st.s3Edit { c.speed = sp } }
            A.bool(a, "loop")?.let { lp -> st.s3Edit { c.loop = lp } }
            // in_place goes through s3SetInPlace instead of a direct assignment inside s3Edit,
            // unlike the other fields.
            A.bool(a, "in_place")?.let { ip -> st.s3SetInPlace(c, ip) }
            McpFilmMore.range(a, "blend", 0f, 1.5f)?.let { b -> st.s3Edit { c.blend = b } }
            JSONObject().put("clip_id", c.id).put("start", c.start.r3())
                .put("duration", c.duration.r3()).put("speed", c.speed.r3())
                .put("loop", c.loop).put("in_place", c.inPlace).put("blend", c.blend.r3())
        }) },

        McpTool("scene3d_delete_clip", "Delete 3D motion clip",
            "Remove a motion clip block from an actor.",
            S.obj("actor" to S.str("actor id or name"),
                "clip" to S.str("clip id"), required = listOf("clip"))
        ) { s, a -> done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B klibi sil")) { st ->
            val ac = McpStudio.actorOf(st, A.str(a, "actor"))
            // Exact id match through clipOf; the reply gives the number of clips left.
            val c = clipOf(ac, A.str(a, "clip"))
            st.s3Edit { ac.clips.remove(c) }
            JSONObject().put("clips", ac.clips.size)
        }) },

        McpTool("scene3d_delete_camera_keys", "Delete 3D camera keys",
            "Remove every 3D camera key (the camera keeps its base values; scene3d_set_camera " +
                "without at_time edits them).",
            S.obj()
        ) { s, _ -> done(s, OpsHub.macro(McpTools.projectOf(s), tr("Kamera anahtarlarını sil")) { st ->
            val m = sceneOf(st)
            // The count is taken before clearing. With no keys the call fails instead of making an
            // empty edit.
            val n = m.camera.track.keys.size
            if (n == 0) throw OpsError("the 3D camera has no keys")
            // Only the key list is cleared; the camera's base values stay as they are.
            st.s3Edit { it.camera.track.keys.clear() }
            JSONObject().put("removed", n)
        }) },

        McpTool("scene3d_set_look", "Set 3D render look",
            "Render style of the 3D scene: tones 2 or 3 (toon shading bands), outline 0..5 px, " +
                "felt texture 0..1, inner_lines, stitch (dashed outline), shadows; reset = default " +
                "look (applied first).",
            S.obj("tones" to S.int("2 or 3", 2),
                "outline" to S.num("0..5 px"), "felt" to S.num("0..1"),
                "inner_lines" to S.bool(""), "stitch" to S.bool(""),
                "shadows" to S.bool(""),
                "reset" to S.bool("back to the default look"))
        ) { s, a ->
            val tones = A.int(a, "tones")?.also {
                // Validated before the macro, so tones = 4 fails without touching the scene.
                if (it != 2 && it != 3) throw OpsError("tones must be 2 or 3") }
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B görünüm")) { st ->
                val m = sceneOf(st)
                // Reset is applied first, so other arguments land on top of the default. For
                // example, reset:true with outline 2 gives the default look with outline 2. Each
                // field replaces the whole look with a copy.
                if (A.bool(a, "reset") == true) st.s3Edit { it.look = Look3D.DEFAULT }
                tones?.let { b -> st.s3Edit { it.look = it.look.copy(bands = b) } }
                McpFilmMore.range(a, "outline", 0f, 5f)?.let { v ->
                    st.s3Edit { it.look = it.look.copy(outline = v) } }
                McpFilmMore.range(a, "felt", 0f, 1f)?.let { v ->
                    st.s3Edit { it.look = it.look.copy(felt = v) } }
                A.bool(a, "inner_lines")?.let { v ->
                    st.s3Edit { it.look = it.look.copy(inner = v) } }
                A.bool(a, "stitch")?.let { v ->
                    st.s3Edit { it.look = it.look.copy(stitch = v) } }
                A.bool(a, "shadows")?.let { v ->
                    st.s3Edit { it.look = it.look.copy(shadows = v) } }
                // Read after all edits so the reply shows the final look.
                val l = m.look
                JSONObject().put("tones", l.bands).put("outline", l.outline.r3())
                    .put("felt", l.felt.r3()).put("inner_lines", l.inner)
                    .put("stitch", l.stitch).put("shadows", l.shadows)
            })
        },

        McpTool("scene3d_import", "Import 3D model / motion",
            "Import 3D files (GLB, glTF, VRM, FBX, DAE, OBJ; absolute paths in the user's folders " +
                "or asset:<id>) into My Assets. Rigged characters become characters, files without a " +
                "mesh (e.g. Mixamo 'Without Skin') become motions; the skeleton is mapped " +
                "automatically. Returns the new asset ids for scene3d_add_actor / scene3d_apply_clip.",
            S.obj("paths" to S.ids("file path(s)"),
                required = listOf("paths"))
        ) { _, a ->
            val files = A.ids(a, "paths").ifEmpty { throw OpsError("'paths' is empty") }
                .map { McpPaths.check(it, false) }
            // Every path is checked by McpPaths.check first, and any unsupported extension then
            // aborts the whole call. Mixing a.glb with b.txt imports nothing.
            files.firstOrNull { !Import3D.accepts(it) }?.let {
                throw OpsError("unsupported 3D file '${it.name}' (valid: ${Import3D.EXTS.joinToString()})") }
            // Runs outside any project macro. Results are per file, and ok is true when at least
            // one file has no error.
            val res = Import3D.importToLibrary(files)
            McpResult.json(JSONObject().put("ok", res.any { it.error == null }).put("summary", importSummary(res))
                .put("files", JSONArray().also { arr ->
                    for (r in res) arr.put(JSONObject().put("file", r.file.name)
                        .put("error", r.error ?: JSONObject.NULL)
                        .put("skeleton", r.scheme ?: JSONObject.NULL)
                        .put("assets", JSONArray().also { ia ->
                            for (i in r.items) ia.put(JSONObject().put("id", i.id)
                                .put("kind", i.kind).put("name", i.name)) }))
                }))
        },

        McpTool("scene3d_delete_asset", "Remove from My Assets",
            "Remove an imported item from My Assets (projects that already use it keep their " +
                "own copy).",
            S.obj("id" to S.str("asset id (user.…)"),
                required = listOf("id"))
        ) { _, a ->
            val id = A.str(a, "id")!!
            // Only user items from UserLibrary3D are searched, so a built-in catalog id is
            // reported as not in My Assets.
            val item = UserLibrary3D.items().firstOrNull { it.id == id }
                ?: throw OpsError("'$id' is not in My Assets (list_3d_assets shows user items)")
            UserLibrary3D.remove(item.id)
            // Removal is verified afterwards through Catalog3D; an id still marked as a user item
            // yields an error.
            if (Catalog3D.byId(id)?.user == true) throw OpsError("'$id' could not be removed")
            McpResult.json(JSONObject().put("ok", true).put("removed", id).put("name", item.name))
        },

        McpTool("scene3d_get_bone_map", "Get 3D skeleton mapping",
            "How an actor's model skeleton maps to humanoid bones: for each bone the auto-detected " +
                "node, the node in use and whether it was set by hand, plus the model's node names " +
                "(for scene3d_set_bone_map).",
            S.obj("actor" to S.str("actor id or name")),
            true
        ) { s, a ->
            // Read-only: works on a frozen editor over a snapshot of the project.
            val state = EditorState(OpsHub.snapshot(McpTools.projectOf(s)), OpsHub.store).also { it.frozen = true }
            // Looks up the actor on the frozen copy of the project.
            val ac = McpStudio.actorOf(state, A.str(a, "actor"))
            val asset = Assets3D.get(ac.src) ?: throw OpsError("the actor's model could not be loaded")
            // The auto map is the detected mapping; cur layers the actor's manual map over it.
            // Both map each bone to an index into asset.nodes.
            val auto = HumanoidMap.auto(asset)
            val cur = HumanoidMap.withManual(asset, auto, ac.rig.map)
            // A negative index marks an unmapped bone and is written as an empty string.
            fun node(i: Int) = if (i >= 0) asset.nodes[i].name else ""
            JSONObject().put("actor_id", ac.id).put("scheme", auto.scheme)
                .put("bones", JSONArray().also { arr ->
                    for (b in HumanBone.BODY) arr.put(JSONObject().put("bone", b.id)
                        .put("required", b.required).put("auto", node(auto[b]))
                        .put("node", node(cur[b]))
                        .put("manual", b.id in ac.rig.map)) })
                .put("nodes", JSONArray(asset.nodes.map { it.name }.filter { it.isNotBlank() }.distinct()))
                .let { McpResult.json(it) }
        },

        McpTool("scene3d_set_bone_map", "Set 3D skeleton mapping",
            "Fix the skeleton mapping of an actor: map {humanoid bone: node name} (\"\" = leave " +
                "the bone unmapped, the auto node = back to automatic for that bone); auto:true " +
                "clears every manual choice first.",
            S.obj("actor" to S.str("actor id or name"),
                "map" to S.anyObj("{bone: node name}"),
                "auto" to S.bool("back to automatic"))
        ) { s, a -> done(s, OpsHub.macro(McpTools.projectOf(s), tr("İskelet eşlemesi")) { st ->
            val ac = McpStudio.actorOf(st, A.str(a, "actor"))
            // The model must load, because node names and the auto map both come from it.
            val asset = Assets3D.get(ac.src) ?: throw OpsError("the actor's model could not be loaded")
            val auto = HumanoidMap.auto(asset)
            // The node names from the loaded model, used to validate each requested name.
            val names = asset.nodes.map { it.name }.toSet()
            // auto:true clears the manual choices first, so a map given in the same call starts
            // from the automatic mapping.
            if (A.bool(a, "auto") == true) st.s3Edit { ac.rig.map.clear() }
            a.optJSONObject("map")?.let { mp ->
                for (k in mp.keySet()) {
                    val b = boneOf(k)
                    // An empty name is allowed and skips the node check.
                    val n = mp.optString(k, "")
                    if (n.isNotEmpty() && n !in names)
                        throw OpsError("node '$n' is not in the model (scene3d_get_bone_map lists nodes)")
                    // Choosing a bone's auto node removes the manual entry instead of storing it.
                    // For example, if hips auto-maps to "Hips", sending "Hips" clears any
                    // override. For a bone with no auto node, "" matches the empty autoName and
                    // also clears the entry, so "" is stored only for bones that have an auto
                    // node.
                    val autoName = if (auto[b] >= 0) asset.nodes[auto[b]].name else ""
                    st.s3Edit { if (n == autoName) ac.rig.map.remove(b.id) else ac.rig.map[b.id] = n }
                }
            }
            // Returns the manual map that remains after all entries are applied.
            JSONObject().put("manual", JSONObject(ac.rig.map.toMap()))
        }) },

        McpTool("scene3d_apply_mocap", "Apply motion capture file",
            "Apply a recorded motion-capture clip file (Jointo 3D mocap .j3m / JSON, format " +
                "\"jointo-mocap3d\", as saved by Animate with camera) to an actor from 'start' " +
                "seconds; overlapping clips are trimmed. The file is copied into the project. Other " +
                "motion files (FBX, GLB…): scene3d_import then scene3d_apply_clip.",
            S.obj("actor" to S.str("actor id or name"),
                "path" to S.str("mocap file path or asset:<id>"),
                "start" to S.num("seconds (default 0)"),
                "name" to S.str("clip name"),
                required = listOf("path"))
        ) { s, a ->
            val file = McpPaths.check(A.str(a, "path")!!, false)
            // The clip is read and validated before the edit starts.
            val clip = runCatching { MocapBridge.loadClip(file) }.getOrNull()
                ?: throw OpsError("not a Jointo mocap file: ${file.name}")
            // runCatching turns any load failure into the same not-a-mocap error. Recordings
            // shorter than 0.2 s are refused; both checks happen before the edit starts.
            if (clip.duration < 0.2) throw OpsError("the recording is too short (${clip.duration.toFloat().r3()} s)")
            // The project id is kept so the same project receives both the macro and the saved
            // clip file.
            val pid = McpTools.projectOf(s)
            done(s, OpsHub.macro(pid, tr("Hareket yakalama")) { st ->
                val ac = McpStudio.actorOf(st, A.str(a, "actor"))
                seekTo(st, A.num(a, "start"))
                // Saved inside the macro after seeking. The returned reference is what
                // s3AddMocapClip attaches at st.time. A null result aborts with an error, and the
                // clip name defaults to a translated label.
                val saved = MocapBridge.saveClip(pid, clip)
                val model = st.s3AddMocapClip(ac, saved, clip.duration.toFloat(),
                    A.str(a, "name") ?: tr("Kamera kaydı"))
                    ?: throw OpsError("could not add the clip")
                JSONObject().put("clip_id", model.id).put("start", model.start.r3())
                    .put("seconds", model.duration.r3())
            })
        },
    )
}
