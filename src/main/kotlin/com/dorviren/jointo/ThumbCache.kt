package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.Collections
import java.util.IdentityHashMap

/* 썸네일 증분 캐시. Frame 객체 동일성(IdentityHashMap)을 키로 쓴다. */
class ThumbCache {
    // 값 = 렌더한 시점의 키와 비트맵.
    val map = IdentityHashMap<Frame, Pair<Long, ImageBitmap>>()

    /**
     * The map itself is not observable; bumping this state makes readers recompose.
     */
    var ver by mutableIntStateOf(0)

    /* 프로젝트 전역 렌더링 조건 지문 — 배경색/배경 이미지, 레이어, 본 수, 크기를 섞는다. */
    private fun projectKey(p: Project, w: Int, h: Int): Long {
        var k = p.bgColor + (p.bgImage?.hashCode() ?: 0) * 31L
        var islands = 0
        for (l in p.layers) islands += (if (l.visible) 1 else 0) + l.name.length
        k += islands * 7L + p.rig.bones.size * 7919L + w.toLong() * 13 + h
        return k
    }

    /** 키가 바뀐 프레임만 최대 limit장 렌더. 한도 때문에 남은 프레임이 있으면 true.
     *  한 장이라도 렌더하면 ver 증가. */
    fun refresh(p: Project, w: Int, h: Int, limit: Int = 8): Boolean {
        // 증분 캐시 메모리 바운드 — 현재 frames 키만 남기고 삭제된 항목 제거
        val live = Collections.newSetFromMap(IdentityHashMap<Frame, Boolean>())
        live.addAll(p.frames)
        // Drops entries for frames no longer in the project, even if an equal copy remains.
        map.keys.retainAll(live)
        var made = 0
        var pending = false
        val pk = projectKey(p, w, h)
        for ((i, f) in p.frames.withIndex()) {
            // e.g. rev 2 with pk 100 gives key 2_000_106; a new rev or pk changes the key.
            val key = f.rev * 1_000_003L + pk
            val have = map[f]
            if (have == null || have.first != key) {
                // Later frames stay stale; the true return tells the caller to refresh again.
                if (made >= limit) { pending = true; break }
                map[f] = key to Renderer.bitmap(p, i, w, h, RenderOpts(onion = false)).asImageBitmap()
                made++
            }
        }
        if (made > 0) ver++
        return pending
    }
}
