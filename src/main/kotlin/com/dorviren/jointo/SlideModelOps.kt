package com.dorviren.jointo

import com.dorviren.jointo.gfx.Color

/**
 * 슬라이드 CRUD/테마 편집 연산. 모든 변이 함수는 [DocProject.pages]를 in-place 로 조작한다.
 */
object SlideModelOps {

    /** 페이지(슬라이드) [i] 뒤에 복사본 삽입, 새 인덱스 반환. 애니메이션 대상 id 를 복사본 요소 id 로 리매핑. */
    fun duplicate(d: DocProject, i: Int): Int {
        val src = d.pages[i]
        val c = src.copy()
        src.slide?.let { m ->
            // A JSON round trip gives the copy its own meta. An empty meta is not copied.
            if (c.slide == null && !m.isEmpty) c.slide = SlideMeta.fromJson(m.toJson())
            // 원본 요소 id → 복사본 요소 id (같은 순서) 로 애니메이션 대상 id 를 바꾼다.
            val idMap = src.elements.map { it.id }.zip(c.elements.map { it.id }).toMap()
            c.slide?.anims?.forEach { a -> idMap[a.id]?.let { a.id = it } }
        }
        c.slide?.section = null // 목차 섹션은 복제본에 승계하지 않음.
        d.pages.add(i + 1, c)
        return i + 1
    }

    /** 슬라이드 삭제. 마지막 1장은 삭제 불가. 성공 여부 반환. */
    fun delete(d: DocProject, i: Int): Boolean {
        // An out-of-range index returns false rather than throwing.
        if (d.pages.size <= 1 || i !in d.pages.indices) return false
        d.pages.removeAt(i)
        return true
    }

    /** 슬라이드 [from]을 [to] 위치로 이동. 이동됐으면 true. */
    fun move(d: DocProject, from: Int, to: Int): Boolean {
        if (from == to || from !in d.pages.indices) return false
        val p = d.pages.removeAt(from)
        // Only from is checked. to is clamped after removal, so with 3 pages, move(0, 9) puts the
        // slide at index 2.
        d.pages.add(to.coerceIn(0, d.pages.size), p)
        return true
    }

    /**
     * 슬라이드 배경 설정. [c]가 null 이면 테마를 되살림(커스텀 해제), 아니면 override 후 bgCustom=true.
     */
    fun background(d: DocProject, p: DocPage, c: Int?) {
        if (c != null) {
            p.bg = c
            p.meta.bgCustom = true
        } else {
            p.meta.bgCustom = false
            SlideTheme.of(d).applyPage(d, p)
        }
    }

    /**
     * 템플릿 [id]를 [d]에 이어붙임(기존 슬라이드 유지). 새 슬라이드에 현재 테마를 적용한다.
     * 추가된 페이지 수 반환.
     */
    fun appendTemplate(d: DocProject, id: String, lang: String): Int {
        val t = SlideTemplates.create(id, lang)
        val a = SlideDoc.aspect(d)
        if (SlideDoc.aspect(t) != a) SlideDoc.setAspect(t, a) // 템플릿을 현재 문서 비율에 맞춘다.
        val th = SlideTheme.of(d)
        for (p in t.pages) th.applyPage(d, p) // 새 슬라이드에 현재 테마 적용.
        d.pages.addAll(t.pages)
        return t.pages.size
    }

    /**
     * 표지 배경색을 [SlideTheme.bg2]에 적용하고, 흰색과의 대비에 맞춰 전경색 [SlideTheme.onBg2]를 고른다.
     */
    fun coverBg(t: SlideTheme, c: Int) {
        t.bg2 = c
        // 흰색 대비가 3.0 이상이면 흰 전경, 아니면 어두운 전경.
        t.onBg2 = if (A11yColor.contrast(Color.WHITE, c) >= 3.0) Color.WHITE else 0xFF1F1B2E.toInt()
    }

    /**
     * 본문 슬라이드 배경색(테마 bg)을 적용하고, [SlideTheme.title]/[SlideTheme.text]를 새 배경과의
     * 대비([A11yColor.contrast])에 맞게 보정한다.
     */
    fun contentBg(t: SlideTheme, c: Int) {
        t.bg = c
        // Content text needs a ratio of 4.5 against white here, while the cover uses 3.0.
        val dark = A11yColor.contrast(Color.WHITE, c) >= 4.5
        t.title = if (dark) Color.WHITE else 0xFF1F1B2E.toInt()
        t.text = if (dark) 0xFFD0D5DD.toInt() else 0xFF3F3B52.toInt()
    }

    /**
     * 테마 편집 — 현재 테마의 복제본("custom")만 수정한 뒤 [SlideTheme.apply]로 문서 전체에 적용한다.
     */
    fun editTheme(d: DocProject, f: (SlideTheme) -> Unit) {
        // f works on a copy, so the theme from SlideTheme.of is not edited directly.
        val t = SlideTheme.of(d).copy("custom")
        f(t)
        t.apply(d)
    }
}
