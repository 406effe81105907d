/*
 * Answers MCP resource requests for Jointo. It lists the fixed resources plus exported files,
 * offers one URI template for projects by id, and turns a URI into a contents payload. read
 * dispatches on the URI: export URIs go straight to McpAssets, project URIs become summaries
 * through OpsHub.snapshot and McpTools.summary, and the schema and guide are produced here. The
 * schema's animation lists are rebuilt from the AnimPreset and AnimStyle entries on every call, so
 * they follow those enums without edits here. The guide is fixed markdown text.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton whose only stored value is the GUIDE constant. Every call builds fresh JSON, so
 * nothing carries over between sessions or calls.
 */
@Suppress("LargeClass")
internal object McpResources {
    /**
     * Builds the resources/list array. There are always three fixed entries (current project,
     * schema, guide) in that order, followed by every entry McpAssets.exportList returns, in its
     * order. The "current-project" entry points at a URI that read resolves through the session's
     * selected project, not through any id in the URI.
     */
    fun list(s: McpSession): JSONArray {
        // JSONArray.put returns the same array, so the chain appends the fixed entries in place.
        // Unlike the other two entries, the guide entry carries no description field.
        val arr = JSONArray()
            .put(
                JSONObject().put("uri", "jointo://project/current").put("name", "current-project")
                    .put("title", "Current project summary").put("mimeType", "application/json")
                    .put("description", "Summary (ids, layers, puppets, elements) of the project selected in this session or open in Jointo")
            )
            .put(
                JSONObject().put("uri", "jointo://schema").put("name", "schema")
                    .put("title", "Jointo data schema").put("mimeType", "application/json")
                    .put("description", "Node kinds, fields, op format and conventions")
            )
            .put(
                JSONObject().put("uri", "jointo://guide").put("name", "guide")
                    .put("title", "How to animate with Jointo").put("mimeType", "text/markdown")
            )
        // Exported files are listed as resources too.
        val e = McpAssets.exportList(); repeat(e.length()) { arr.put(e.getJSONObject(it)) }
        // With an empty export list the result holds exactly the three fixed entries. Export
        // objects are appended as returned, without any reshaping.
        return arr
    }

    fun templates(): JSONArray =
        JSONArray().put(
            JSONObject().put("uriTemplate", "jointo://project/{id}").put("name", "project")
                .put("title", "Project summary by id").put("mimeType", "application/json")
        )

    /**
     * Returns {"contents":[{uri, mimeType, text}]} with the requested URI echoed back. Export URIs
     * are the exception: their result is whatever McpAssets.readExport builds. A URI that matches
     * no branch throws McpServer.McpProtocolError with code -32002 and a "Resource not found"
     * message naming the URI.
     */
    fun read(uri: String, s: McpSession): JSONObject {
        val (mime, text) = when {
            // The return inside the when leaves read at once. Export replies therefore skip the
            // destructuring and the contents wrapper built below.
            uri.startsWith("jointo://export/") -> return McpAssets.readExport(uri)
            // toString(1) pretty-prints with a one-space indent. The schema is rebuilt on each
            // read rather than cached.
            uri == "jointo://schema" -> "application/json" to schema().toString(1)
            // The guide text is returned verbatim as markdown, including its raw-string content.
            uri == "jointo://guide" -> "text/markdown" to GUIDE
            // The project comes from McpTools.projectOf(s), so the same URI can yield different
            // projects in different sessions. The snapshot is summarised and pretty-printed like
            // the schema.
            uri == "jointo://project/current" ->
                "application/json" to McpTools.summary(OpsHub.snapshot(McpTools.projectOf(s))).toString(1)
            uri.startsWith("jointo://project/") ->
                "application/json" to
                    McpTools.summary(OpsHub.snapshot(uri.removePrefix("jointo://project/"))).toString(1)
            else -> throw McpServer.McpProtocolError(-32002, "Resource not found: $uri")
        }
        // Every non-export reply has exactly one text content item. The mime type is chosen by the
        // branch above: application/json for schema and projects, text/markdown for the guide.
        return JSONObject().put(
            "contents",
            JSONArray().put(JSONObject().put("uri", uri).put("mimeType", mime).put("text", text))
        )
    }

    /**
     * Describes the data model for clients as one JSON object. Most keys hold fixed prose. The
     * animation lists filter AnimPreset.entries by their inOut, emph and text flags, so a preset
     * with several flags appears in several lists, and one with none appears in no list. "styles"
     * lists every AnimStyle key. "bones" copies McpContent.HUMANOID_BONES, and "kinds" comes from
     * OpsSchema.describe(). The "ops" strings spell out the op formats; in "at", index 0 is
     * first/bottom, -1 is the end, and a string is read as a fractional order key.
     */
    fun schema(): JSONObject = JSONObject()
        .put(
            "coordinates",
            "Canvas pixels, origin top-left, x to the right, y DOWN. width×height = camera frame = output. Effects and lights store positions as fractions 0..1 (tools take px).",
        )
        .put(
            "time",
            "Frames are 0-based; a frame lasts hold/fps seconds (hold defaults to 1). Effects, lights, audio and camera keys are stored in seconds.",
        )
        .put(
            "ids",
            "Every frame, layer, element, puppet, path, effect, light, audio clip and follow has a stable id. Copies of one element on several frames share its id; '<frameId>/<elementId>' addresses one frame's copy. Duplicate / paste in the editor creates new ids.",
        )
        .put(
            "groups",
            "Elements of one layer with the same 'group' id act as one object (group / ungroup tools); 'locked' elements cannot be selected in the editor.",
        )
        .put("animation", JSONObject()
            .put("presets_in_out", JSONArray(AnimPreset.entries.filter { it.inOut }.map { it.key }))
            .put("presets_emph", JSONArray(AnimPreset.entries.filter { it.emph }.map { it.key }))
            .put("text_only", JSONArray(AnimPreset.entries.filter { it.text }.map { it.key }))
            .put("styles", JSONArray(AnimStyle.entries.map { it.key }))
            .put("timing", "an element's animation spans the consecutive frames where it appears: entrance at the start, exit before the end, emphasis loops in between"))
        .put("scene3d", "3D scenes live on one locked bottom layer; units are metres, ground y = 0. Older apps / mobile show the baked image sequence.")
        .put(
            "ops",
            JSONObject()
                .put("set", "{op:'set', target, field, value}  value null removes the field")
                .put("insert", "{op:'insert', parent, kind, at?, data}  parent: 'project' for lists, '<layerId>' (all frames) or '<frameId>/<layerId>' for elements")
                .put("delete", "{op:'delete', target}")
                .put("move", "{op:'move', target, parent?, at}")
                .put("batch", "{op:'batch', label, ops:[…]}  one undo step")
                .put("at", "order position: index number (0 first/bottom, -1 end), {before:id}, {after:id}, or a fractional order key string"),
        )
        .put("bones", JSONArray(McpContent.HUMANOID_BONES))
        .put("angles", "Bone angles are degrees relative to the parent bone; positive turns clockwise on screen.")
        .put("kinds", OpsSchema.describe())

    const val GUIDE = """# Jointo for AI assistants

1. Pick a project: `get_project_summary` (the one open in Jointo), `open_project`, or `create_project` (aspect, fps, frames, background).
2. Build the scene: `set_background` (scene or colour), `add_shape` (sun, cloud, tree, star…), `add_puppet` (cat, pitir, robo…), `add_text` / `add_bubble`.
3. Animate:
   - `add_path` moves a puppet (walk/run/jump/glide) or shapes along a line/arc/circle/curve over N frames.
   - `apply_motion` plays a ready-made cycle (wave, dance, jump…) in place.
   - `set_keyframe` tweens elements, puppets or layers between two frames (`tween_from`).
   - `set_camera` / `camera_follow` for camera moves; `add_effect`, `set_lighting` for atmosphere.
   - `set_animation` gives an element / puppet / layer an entrance, emphasis and exit (slide, bounce, grow, typewriter…); `auto_animate` animates the whole scene in one style.
   - `set_text_effects` (shadow, outline, felt stitch, highlight band, neon, curved text) for titles and bubbles.
4. Arrange: `group` / `ungroup`, `align` / `distribute` (relative to the canvas or each other).
5. Sound: `set_music`, `add_sfx` (built-in effects: list_elements → sfx), `beat_sync` (beats of the music; snap sounds / effects, or fit film cuts to the beat).
6. Faster starts: `create_from_template` (list_templates → project_templates), `add_library_element` (felt stickers, icons, photo frames: list_library_elements), `add_qr`, `resize_project` (9:16, 1:1, 16:9, 4:5… in place or as copies).
7. 3D: `scene3d_create` (place preset), `scene3d_add_actor`, `scene3d_apply_clip` (walk, wave, dance…), `scene3d_set_camera` (orbit / follow, keyframes), `scene3d_set_light` (day, dusk, night) — ids from `list_3d_assets`.
8. Check: `render_frame` (one PNG) or `render_contact_sheet` (several frames), fix with `update_element` / `apply_ops`.
9. Deliver: `export` (mp4, gif, png zip). Pass `_meta.progressToken` to get notifications/progress while it encodes.
10. Stories: `storyboard` builds several beats (walk → talk → walk…) in ONE call: frames, camera keys / follows, bubbles, sounds.
11. Voice: `add_voice` (audio file + speaker + frame) adds the clip with lip sync and an optional bubble for its length.
12. Own mascot (`enable_profile studio`): `skin_puppet` turns part images (head, body, arm, leg…) into a jointed puppet that plays every motion.
13. Editing (`enable_profile studio`): draw (`add_stroke`, `fill_region`, `erase`, `lasso`), elements (`duplicate_element`, `flip`, `transform`, `reorder`, `set_locked`, `copy_style`, `set_bubble`), layers and frames (`set_layer`, `move_layer`, `duplicate_layer`, `apply_frame_to`, `move_frames`, `add_inbetweens`, `retime`), rig (`add_bone`, `bind_to_bone`, `walk`, `turn_head`, `copy_pose`, `create_character`, `dress_puppet`), scene (`update_effect`, `update_light`, `update_camera_follow`, `update_path`).
14. Keyframe mode (`enable_profile studio`): `set_key_mode {on:true, duration_s}` turns poses into key tracks and bakes frames from them. Then `key_pose` / `set_key` (with ease), `list_keys`, `move_keys`, `copy_keys`, `set_key_ease`, `delete_keys`. set_pose, set_keyframe, add_path, set_camera and camera_follow write keys there too; add_frames / delete_frames are refused (the frame count follows the duration).

Tips: 12 fps feels hand-made; 2–4 seconds is a good length. Put scenery on layers behind puppets (add_shape uses z=back by default).
Bubbles appear from a frame on with frames {from}. Text should be in the user's language. Each tool call is one undo step in Jointo; `undo` reverts your last change.

## Conventions
- Units: canvas px, origin top-left, y down. Time = frames (0-based) in every project tool and result; `*_s` fields are seconds. Film and 3D tools use seconds (film time / 3D clip time).
- Colours: "#RRGGBB", "#AARRGGBB" or a name: white, black, red, orange, yellow, green, teal, blue, sky, purple, pink, brown, gray.
- Addresses: element / layer / frame / puppet / effect / light / clip ids from `get_project_summary`; "project" (or the project id) is the project itself in `update_element`, `get_element` and `apply_ops`.
- Unknown arguments are rejected with the list of valid ones (and a "did you mean").
- Profiles: the default tool list is "core". `enable_profile {"profile":"film"}` adds film_* tools, "3d" adds scene3d_*, "all" everything. Hidden tools can still be called.

## Tool notes
- create_project: aspect landscape 1280×720 (default), portrait 720×1280, square 1000×1000, classic 810×1080, cinema 1680×720, feed 864×1080. Example: {"name":"Sunrise cat","aspect":"landscape","fps":12,"frames":36,"background":"#BFE8FF","scene":"meadow"}
- get_project_summary: every element with its frame ranges, e.g. "frames":[[0,11],[20,23]] or "all"; `frame` filters to one frame.
- add_puppet: {"kind":"cat","name":"Mırmır","x":260,"y":640,"height":300}. Puppets are drawn from the front; `turn:"face"` in add_path mirrors them toward the walking direction (no side profile).
- apply_motion: {"puppet":"<id>","motion":"wave","start":0,"cycles":2}. Motions are in place; travel with add_path.
- set_pose: {"puppet":"<id>","frames":{"from":0,"to":5},"angles":{"right_upper_arm":-120,"right_forearm":-20}}.
- add_text: {"text":"Günaydın!","x":640,"y":120,"size":70}. add_bubble: {"text":"Merhaba!","speaker":"<puppet id>","anchor":"speaker","width":"auto","frames":{"from":18}} — anchor "speaker" writes a position per frame above the speaker's head, clamped into the camera view; width "auto" never wraps (only \n breaks lines). Styles: comic, felt, narrator… (list_templates).
- add_shape: {"shape":"sun","x":200,"y":560,"width":220,"layer_name":"Sun"}; returns element_ids (pass all to add_path / set_keyframe).
- add_effect: weather kinds (rain, snow, confetti, leaves) default to screen_space=true (fixed to the camera frame; x,y in screen px). Other effects live in the scene; without x,y they start centred on the camera view of start_frame. Example: {"kind":"confetti","start_frame":40}.
- set_background: {"image":"asset:<id>","mode":"pano"} sets the world to canvas height × image aspect (a 5:1 image on a 720 px tall canvas → world 0..3600); the camera can then pan x from 0 to world width − canvas width. `world_width` overrides; an existing wider world is kept.
- add_path: {"target":"<puppet id>","start":60,"shape":{"type":"line","to":{"x":580,"y":0},"relative":true},"frames":48} — a start at/after the last frame adds frames.
- set_keyframe: {"target":["<sun ids>"],"frame":35,"y":180,"tween_from":0,"ease":"out"}.
- Camera: set_camera {"frame":24,"zoom":1.4,"x":-120,"y":40,"tween_from":0}; list_camera_keys; delete_camera_key {"frames":{"from":10,"to":20}} or {"all":true}; set_camera {"clear":true}. Camera x,y is the offset of the view centre from the canvas centre. delete_frames / add_frames keep keys attached to their frames. "step" ease: the value jumps exactly on the next key's frame.
- import_asset: {"url":"https://…/pano.png"} or {"data":"<base64>"} → "asset:<id>" usable as image / path (≤ 50 MB; https only; private / local addresses refused).
- export: {"format":"mp4","preset":"vertical","path":"~/Desktop"}; the result links jointo://export/<id> (resources/read returns the file); {"deliver":"resource"} also embeds files ≤ 8 MB.
- apply_ops: {"label":"Move sun","ops":[{"op":"set","target":"Ab12Cd34","field":"x","value":900}]}. Ops: set {target, field, value}; insert {parent "<layerId>" | "<frameId>/<layerId>" | "project", kind, data, at}; delete {target}; move {target, parent, at}. at: index (0 bottom, -1 end), {"before":id}, {"after":id}. Fields: describe_schema.
- set_animation presets — in/out: fade, slide, pop, grow, bounce…; text-only: type, word, letter; emph: pulse, wiggle, float… (describe_schema → animation).
- set_lighting: {"mood":"sunset","strength":0.6,"lights":[{"kind":"point","x":200,"y":560,"radius":500,"color":"#FFD9A0","intensity":1.2}]}.
- set_background layers (parallax, far → near): {"world_width":3600,"layers":[{"image":"asset:<sky>","depth":0.1},{"image":"asset:<city>","depth":0.4},{"image":"asset:<road>","depth":1,"height":140}]} — each layer covers the view for every camera position; depth 1 moves with the scene.
- storyboard: {"cast":[{"kind":"robo","name":"Robo","x":260,"y":640,"height":300}],"beats":[
  {"seconds":8,"actions":[{"puppet":"Robo","walk_to":{"x":1500}}],"sfx":[{"sfx":"mv_steps"}],"music":{"track":"happy"},"transition":"fade"},
  {"seconds":6,"actions":[{"puppet":"Robo","motion":"wave"}],"say":{"text":"Merhaba! Ben Robo.","speaker":"Robo"}},
  {"seconds":9,"actions":[{"puppet":"Robo","walk_by":{"x":1250}}],"transition":"smooth"},
  {"seconds":7,"say":{"text":"Burası yarının şehri!","speaker":"Robo"},"camera":"close"},
  {"seconds":8,"actions":[{"puppet":"Robo","motion":"cheer"}],"say":{"text":"Hadi keşfedelim!","speaker":"Robo","delay":1},"camera":"wide","effect":"confetti","transition":"fade"}]}
  Beat fields: seconds | frames; actions [{puppet, walk_to {x,y?} | walk_by {x,y} (gait, turn, frames) | motion (cycles) | face left|right}];
  say {text, speaker, style, voice (audio file → lip sync), delay s, seconds} or a list; sfx [{sfx | path, at s, volume}]; music {track | path, volume};
  effect kind or {kind,…}; camera follow | hold | wide | close | {mode:"pan_to", x, y} | {mode, target, zoom}; transition cut | smooth | fade.
  Defaults: camera follows a walking puppet and holds while talking; puppets without an action breathe (idle). start defaults to after the last frame
  (0 in a new project). The result lists each beat's frame range. One undo step.
- add_voice: {"path":"asset:<id>","puppet":"<id>","frame":24,"text":"Merhaba!"} → clip_id, frames [from,to], mouth_keys (frames where the mouth opens / closes); a mouth is added to puppets without one.
- skin_puppet: {"name":"Maskot","parts":{"head":"asset:<h>","body":"asset:<b>","arm":"asset:<a>","leg":"asset:<l>"},"mouth":{"x":0.5,"y":0.72,"width":0.3},"x":400,"y":650,"height":380}
  or {"name":"Maskot","image":"asset:<one picture>","cuts":[{"slot":"head","box":{"x":150,"y":0,"width":300,"height":270}},{"slot":"leg","points":[{"x":200,"y":585},…]}]}.
  Slots: head, torso (body), left/right_upper_arm (arm), left/right_forearm (hand), left/right_thigh (leg), left/right_shin (foot), mouth; one side is mirrored.
  Per part fine-tune: {"path":…, "pivot":{"x":0.5,"y":0.1}, "end":{"x":0.5,"y":0.9}, "scale":1.1, "rotation":5, "offset":{"x":0,"y":4}, "z":3} (pivot/end = fractions of the image).
- Key mode: set_key_mode {"on":true,"duration_s":3} → key_pose {"puppet":"<id>","frame":12,"angles":{"head":-15},"ease":"smooth"}; set_key {"target":"camera","frame":35,"x":150,"zoom":1.3}; set_key {"target":"<layer id>","frame":12,"opacity":0.5}; set_key {"target":"<puppet id>","track":"position","frame":24,"x":900,"y":640}. Tracks: a puppet's bone names and "position", a layer, "camera", or "skeleton" (free bones bone<i> / root<i>)."""
}
