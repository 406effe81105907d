package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset

/** 메뉴 요청: 대상 레인, 선택적 x, 요청 위치. */
class MenuReq(val lane: Lane, val x: Float?, val at: Offset)
