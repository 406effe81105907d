package com.dorviren.jointo

/** Belge düzenleyicisinin araçları. */
enum class DocTool { TEXT, HEADING, TABLE, RECT, ROUND, ELLIPSE, TRIANGLE, LINE, ARROW, STAR, QR, HIGHLIGHT, COVER, REDACT, CHART, DATE }
