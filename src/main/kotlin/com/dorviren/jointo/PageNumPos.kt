package com.dorviren.jointo

/** Where the automatic page number "n / N" is printed; [key] is the stored and MCP value. */
enum class PageNumPos(val key: String) {
    NONE("none"),
    BOTTOM_CENTER("bottom-center"),
    BOTTOM_RIGHT("bottom-right"),
    TOP_RIGHT("top-right"),
}
