package com.dorviren.jointo

/**
 * Heading level of a paragraph. [scale] multiplies the text box's base size and [bold] forces a
 * bold face; BODY and SMALL are plain text and keep the text colour instead of the accent.
 */
enum class ParaHeading(val scale: Float, val bold: Boolean) {
    BODY(1f, false),
    TITLE(2f, true),
    H1(1.6f, true),
    H2(1.3f, true),
    H3(1.12f, true),
    SMALL(0.82f, false),
}
