package com.dorviren.jointo

// Builds a standard project from a look: a blank landscape project whose first
// layer holds the character's parts, set to the idle motion.
object CharacterProjects {
    fun make(look: CharacterLook): Project {
        val p = Templates.create(TemplateKind.BLANK, look.name, Aspect.LANDSCAPE, 12, 0xfff4efe8.toInt(), null)
        // The first layer takes the character's name and, in frame 0, all its parts.
        p.layers[0].name = look.name
        p.frames[0].layers[0].addAll(Characters.build(look, p))
        // Applied last, once the parts exist in frame 0.
        Templates.applyMotion(p, 0, Motion.IDLE, true)
        return p
    }
}
