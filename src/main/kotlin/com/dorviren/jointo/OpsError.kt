package com.dorviren.jointo

/** Every batch/op failure is this one error with a message an agent can act on (which op, which field/id). */
class OpsError(msg: String) : IllegalArgumentException(msg)
