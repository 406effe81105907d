package com.dorviren.jointo

/**
 * Rig tools of the studio profile: puppets (rename, scale, walk, head turn, poses, idle),
 * bones and joint limits, characters and their parts, skins and voice clips.
 *
 * The tool bodies are not part of the tree yet; the name sets already decide the profile
 * (studio) and the annotations of these tools.
 */
object McpRig {
    val NAMES: Set<String> = setOf(
        "rename_puppet", "scale_puppet", "walk", "turn_head", "reset_pose", "copy_pose",
        "set_idle", "clear_motion", "add_bone", "delete_bone", "bind_to_bone", "set_joint_limit",
        "create_character", "update_character", "delete_character", "list_character_parts",
        "dress_puppet", "update_skin", "delete_skin", "update_voice",
    )

    /** Tools that remove or overwrite what the user made. */
    val DESTRUCTIVE: Set<String> = setOf(
        "reset_pose", "clear_motion", "delete_bone", "delete_character", "delete_skin",
    )
}
