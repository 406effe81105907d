package com.dorviren.jointo

/** Our own uid, nick and color in a session. */
class CollabMe(val uid: String, val nick: String, val color: Int)
