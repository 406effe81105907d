package com.dorviren.jointo

import com.dorviren.jointo.scene3d.ActorModel
import com.dorviren.jointo.scene3d.ClipModel

/** The clip being dragged and its values at drag start; [edge] tells resize vs move. */
class ClipDrag(val actor: ActorModel, val clip: ClipModel, val edge: Boolean, val x0: Float, val start0: Float, val dur0: Float)
