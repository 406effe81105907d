package com.dorviren.jointo

/** The tool a canvas press works with: Select while ⌘/Ctrl quick select is held, else [EditorState.tool]. */
val EditorState.activeTool: Tool
    get() = if (quickSelect) Tool.SELECT else tool
