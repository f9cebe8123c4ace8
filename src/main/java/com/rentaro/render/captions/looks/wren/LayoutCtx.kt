package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.contract.DrawInput

/**
 * Everything the layout kernel needs, in one place.
 *
 * [styleFor] maps a node id to a replacement [WrenStyle] and [styledIds]
 * marks which nodes carry an override; both default to null.
 *
 * @property input the runtime payload
 * @property theme resolved theme tokens
 * @property style resolved style
 * @property fr the [Frame]
 * @property seed the per-render seed
 * @property never the never-rendered word ids
 * @property styleFor per-node style-override resolver
 * @property styledIds node ids that carry a style override
 */
data class LayoutCtx(
    val input: DrawInput,
    val theme: WrenTheme,
    val style: WrenStyle,
    val fr: Frame,
    val seed: String,
    val never: Set<String>,
    val styleFor: ((String) -> WrenStyle)? = null,
    val styledIds: Set<String>? = null,
)
