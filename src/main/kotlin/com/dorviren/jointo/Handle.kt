package com.dorviren.jointo

// Sürüklemede seçili öğenin hangi tutamağına basıldığı.
private enum class Handle { NONE, MOVE, SCALE, ROTATE }
