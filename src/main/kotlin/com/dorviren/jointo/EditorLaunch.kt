package com.dorviren.jointo

// 编辑器启动请求：打开编辑器前置 pending，编辑器里 take() 取走并清空，
// 据此自动打开对应弹层。@Volatile 仅求跨线程可见性。
object EditorLaunch {
    @Volatile var pending: SheetKind? = null

    /**
     * Clearing after the read means each request opens its sheet once; a later take() returns
     * null.
     */
    fun take(): SheetKind? {
        val p = pending
        pending = null
        return p
    }
}
