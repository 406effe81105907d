package com.dorviren.jointo

/** What a finding asks the agent to change; a finding without one is informational. */
enum class A11yFixKind {
  /** Text too low-contrast for its background. */
  CONTRAST,
  /** Text too small to read. */
  SIZE,
  /** Missing captions. */
  CAPTION,
  /** Image with no alternative text. */
  ALT,
  /** An effect that flashes or shakes too much. */
  EFFECT,
  /** Colours that are hard to tell apart. */
  PALETTE,
}
