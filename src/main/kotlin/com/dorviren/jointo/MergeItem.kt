package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** 문서 합치기 목록의 한 항목. */
class MergeItem(
    val file: File,
    val name: String,
    val image: Boolean,
    val pages: Int,
) {
    /**
     * Reads the file on every access; File.length gives 0 when the file is missing.
     */
    val size: Long get() = file.length()
    var range by mutableStateOf("")   // 사용 페이지 범위, 빈 값=전체
    /** 선택된 0 기반 페이지 번호 목록 — range가 비었으면 전체 페이지. */
    fun selected(): List<Int> =
        if (range.isBlank()) (0 until pages).toList()
        else PdfOps.parseRanges(range, pages).flatMap { it.toList() }
}
