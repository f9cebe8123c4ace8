package com.rentaro.render.captions.looks.lark

// ─── The catalogue ──────────────────────────────────────────────────────────────────

val STYLES: List<LarkStyle> = listOf(
    L01, L02, L03, L04, L05, L06, L07, L08, L09, L10
).map { s ->
    // each style takes its entrances and blur from the shared tables
    s.copy(roomIn = ROOM_IN[s.code], blur = BLUR[s.code], chestIn = CHEST_IN[s.code])
}
