package com.dorviren.jointo

/** Art des Edit‑Griffs, der gerade gezogen wird. */
enum class FxGrab { NONE, MOVE, RESIZE, ROTATE, AREA }
