/*
 * Groups the tools into three sets, and Tool.rig checks for RIG.
 */
package com.dorviren.jointo

enum class ToolGroup { DRAW, ANIM, RIG }
