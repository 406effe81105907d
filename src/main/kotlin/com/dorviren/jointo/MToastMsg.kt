package com.dorviren.jointo

// Toast 消息：带时间戳，同文案的两条消息也互不相等。
// holdMs：Toast 留存时长（毫秒）。
data class MToastMsg(val text: String, val busy: Boolean, val error: Boolean = false,
    val stamp: Long = System.nanoTime(), val holdMs: Long = 2600L)
