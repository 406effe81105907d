/*
 * Serves a fixed catalogue of prompt templates over MCP. Each PromptSpec pairs metadata and an
 * argument schema with a body lambda that turns the caller's argument object into English
 * instruction text. list() serializes only the metadata, while get() finds a spec by name, rejects
 * blank required arguments and wraps the rendered body in a single user message. Lookup failures
 * and missing arguments are thrown as McpServer.McpProtocolError rather than returned, so callers
 * get a protocol-level error instead of a prompt.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP "prompts" primitive: reusable, parameterized prompt TEMPLATES that render
 * to ready-to-send messages. Here: common Jointo workflows — turning a
 * product/lesson into an animation, or animating the currently-open scene.
 *
 * The human-facing title is bilingual (TR/EN); the arguments and the prompt
 * TEXT sent to the model are English.
 */
object McpPrompts {

    /**
     * The third element of each args triple is the only thing get() reads to decide which
     * arguments must be non-blank; body receives the caller's raw JSONObject, including any
     * arguments not declared here.
     */
    private class PromptSpec(
        val name: String,
        val title: String,
        val desc: String,
        /** (name, description, required) */
        val args: List<Triple<String, String, Boolean>>,
        val body: (JSONObject) -> String,
    )

    /**
     * The list order is the order prompts/list reports. Because get() takes the first name match,
     * a second spec with a duplicate name would be listed but never rendered.
     */
    private val all = listOf(
        PromptSpec(
            name = "product_promo",
            title = "Ürün tanıtımı yap / Make a product promo",
            desc = "A short, punchy product promo animation with a character presenting the product.",
            args = listOf(
                Triple("product", "product or brand name", true),
                Triple("message", "key message / slogan", false),
                Triple("format", "vertical (Reels/TikTok), square or landscape", false),
            ),
        ) { a ->
            val product = a.optString("product")
            /**
             * org.json's optString yields an empty string for an absent key, so an omitted message
             * drops the whole "Key message" sentence below.
             */
            val message = a.optString("message")
            /**
             * A blank or missing format falls back to the default, so the steps read
             * "create_project (aspect portrait (vertical), 12 fps, …"; any other text is inserted
             * verbatim.
             */
            val format = a.optString("format").ifBlank { "portrait (vertical)" }
            buildString {
                append("Make a 6–8 second product promo animation in Jointo for \"")
                append(product)
                append("\".")
                // The slogan is quoted as given; quotes inside it are not escaped.
                if (message.isNotBlank()) append(" Key message: \"").append(message).append("\".")
                append("\nSteps: create_project (aspect ").append(format)
                append(", 12 fps, ~84 frames, brand-like background colour) →\n")
                append("add a puppet presenter (add_puppet, place it at one side) → a product stand-in ")
                append("(add_shape or add_image if the user gave a file) →\n")
                append("the presenter walks in with add_path (gait walk), waves (apply_motion wave) and says ")
                append("the message in a speech bubble (add_bubble with speaker) →\n")
                append("a big title with the product name near the end (add_text, style comic or felt) + ")
                append("add_effect sparkle or confetti → set_camera push-in on the product.\n")
                append("Check with render_contact_sheet, polish, then export (mp4, preset vertical unless asked otherwise). ")
                append("Write all visible text in the user's language.")
            }
        },
        PromptSpec(
            name = "lesson_animation",
            title = "Ders animasyonu yap / Make a lesson animation",
            desc = "A short educational animation explaining one idea with a narrator character, captions and simple diagrams.",
            args = listOf(
                Triple("topic", "what to teach", true),
                Triple("audience", "age / grade (e.g. 8 years old)", false),
            ),
        ) { a ->
            val topic = a.optString("topic")
            // With no audience the heading ends "… about \"fractions\" for children."
            val audience = a.optString("audience").ifBlank { "children" }
            buildString {
                append("Make a 15–25 second lesson animation in Jointo about \"")
                append(topic).append("\" for ").append(audience).append(".\n")
                append("Plan 3–4 beats (hook question → explanation with a simple visual → example → recap). ")
                append("Use one narrator puppet (add_puppet) with speech bubbles (add_bubble, speaker) for each beat ")
                append("(frames ranges so they appear one after another),\n")
                append("simple diagrams from add_shape (arrows = line, circles, stars) animated with set_keyframe ")
                append("or add_path, a caption box (add_text bubble \"caption\", style narrator) for key terms,\n")
                append("the class or forest backdrop (set_background scene) and gentle music (set_music calm). ")
                append("Keep sentences short and age-appropriate, in the user's language.\n")
                append("Review with render_contact_sheet before export (mp4, landscape).")
            }
        },
        PromptSpec(
            name = "animate_scene",
            title = "Mevcut sahneyi canlandır / Animate the current scene",
            desc = "Bring the project that is open in Jointo to life without removing what the user drew.",
            args = listOf(Triple("goal", "what should happen (optional)", false)),
        ) { a ->
            val goal = a.optString("goal")
            buildString {
                append("Animate the Jointo project that is currently open")
                // A blank goal leaves just "currently open" followed by the period that opens the
                // next append.
                if (goal.isNotBlank()) append(" so that: ").append(goal)
                append(".\nFirst call get_project_summary and render_frame to understand the scene (layers, puppets, ")
                append("elements with ids). Do not delete the user's drawings.\n")
                append("Add life with add_path / apply_motion for puppets, set_keyframe tweens for objects ")
                append("(sun rising, clouds drifting, things bouncing), a speech bubble if it fits,\n")
                append("an effect or lighting mood, and a subtle camera move. ")
                append("Make sure the project has enough frames (add_frames). ")
                append("Check with render_contact_sheet and refine. Each change is undoable in Jointo.")
            }
        },
    )

    /** prompts/list result. */
    fun list(): JSONArray = JSONArray().apply {
        // Each spec becomes one entry with name, title, description and an arguments array whose
        // entries keep the triple order.
        all.forEach { p ->
            put(JSONObject()
                .put("name", p.name)
                .put("title", p.title)
                .put("description", p.desc)
                .put("arguments", JSONArray().apply {
                    p.args.forEach { (n, d, req) ->
                        put(JSONObject().put("name", n).put("description", d).put("required", req))
                    }
                }))
        }
    }

    /** prompts/get result: one user message carrying the filled template. */
    fun get(name: String, args: JSONObject): JSONObject {
        // -32602 is the JSON-RPC "invalid params" code, used both for an unknown name and for a
        // missing argument.
        val p = all.firstOrNull { it.name == name }
            ?: throw McpServer.McpProtocolError(-32602, "Unknown prompt: $name")
        // Only required arguments are checked, and whitespace-only values count as missing. This
        // runs before body, so templates can assume required fields are filled. Optional or extra
        // arguments are never validated.
        p.args.filter { it.third }.forEach { (n, _, _) ->
            if (args.optString(n).isBlank()) {
                throw McpServer.McpProtocolError(-32602, "Missing argument: $n")
            }
        }
        // The result holds the spec's description plus exactly one message with role "user" and a
        // single text content part holding the rendered template.
        return JSONObject()
            .put("description", p.desc)
            .put("messages", JSONArray().put(
                JSONObject().put("role", "user").put("content",
                    JSONObject().put("type", "text").put("text", p.body(args)))))
    }
}
