package com.dorviren.jointo

/** Akıllı aracın aktif eylemi. */
enum class SmartAction {
    /**
     * PUPPET actions act on a puppet; SEL actions act on the drawing selection.
     */
    NONE, MARQUEE, MOVE_PUPPET, POSE_JOINT, SCALE_PUPPET, ROTATE_PUPPET,
    MOVE_SEL, SCALE_SEL, ROTATE_SEL, BUBBLE
}
