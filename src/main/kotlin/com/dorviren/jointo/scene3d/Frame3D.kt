/*
 * Bundles one rendered frame: its draw instances, camera, light, look, and actor states by key.
 */
package com.dorviren.jointo.scene3d

class Frame3D(val items: List<DrawInstance>, val cam: Camera3D, val light: Light3D, val look: Look3D, val actors: Map<String, ActorState>)
