/*
 * Enumerates the fourteen sheet kinds, from COLOR through PAD.
 */
package com.dorviren.jointo

enum class SheetKind { COLOR, LAYERS, EXPORT, SETTINGS, MOTION, PUPPET, SCENE, MUSIC, VOICE, MOCAP, PRO, ACCOUNT, HELP, PAD }
