package com.dorviren.jointo

/**
 * 슬라이드 문서 모델. 각 슬라이드는 [DocPage]이고 편집 메타는 [DocPage.slide]([SlideMeta])에 둔다.
 * 슬라이드 순서/페이지 증감은 [DocProject.pages] 리스트와 1:1.
 *
 * [meta]는 페이지에 메타가 없으면 새로 만들어 붙인 뒤 돌려준다.
 */
val DocPage.meta: SlideMeta
    get() {
        slide?.let { return it }
        // Even a read attaches a new meta, so slide is never null afterwards.
        return SlideMeta().also { slide = it }
    }
