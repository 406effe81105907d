package com.dorviren.jointo

import com.dorviren.jointo.gfx.Canvas

// Renders one frame with the mixed pose; false when rendering throws.
private fun renderOk(canvas: Canvas, project: Project, fi: Int, w: Int, h: Int, mixed: Pose): Boolean =
    runCatching { Renderer.render(canvas, project, fi, w, h, RenderOpts(onion = false, pose = mixed)) }.isSuccess
