package com.dorviren.jointo

// ============================================================================
// 对外入口：显式打开 3D 场景编辑器
// ============================================================================

object Scene3DEntry {
    /** 拿到项目模型后打开 3D 场景编辑器。 */
    var open: ((Project) -> Unit)? = null
    /** Project store handle used by the 3D editor. */
    var store: ProjectStore? = null
}
