package com.dorviren.jointo

// Font resolution for text elements. The active font is stored on the element's
// extra map: "ff" = font id, "ffs" = font source. Absent/empty ⇒ null.

val TextEl.fontId: String? get() = (extra?.optString("ff", "").orEmpty()).ifEmpty { null }
/**
 * An empty stored string also yields null, so callers never receive "" as an id or source.
 */
val TextEl.fontSrc: String? get() = (extra?.optString("ffs", "").orEmpty()).ifEmpty { null }

/** Display name of the element's font: the FontLib name for its id, or else the
 *  static font.label when the id is absent or unknown. */
val TextEl.fontLabel: String get() = FontLib.nameOf(fontId) ?: font.label
