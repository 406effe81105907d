package com.dorviren.jointo

/** 메뉴 트리 노드: 실행 항목, 하위 메뉴, 구분선. */
sealed class MenuNode {
    class Item(val label: String, val shortcut: String?, val enabled: Boolean, val checked: Boolean?, val run: () -> Unit) : MenuNode()
    class Sub(val label: String, val enabled: Boolean, val children: List<MenuNode>) : MenuNode()
    /**
     * A single object, so every separator is the same instance.
     */
    object Sep : MenuNode()
}
