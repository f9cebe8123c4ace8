package com.rentaro.render.captions.looks.kit

/**
 * One recovered plane of the read.
 *
 * `corners` outline the plane's patch and `normal` is the plane's normal. `kind` and `id` are
 * optional labels; `index` is the surface's position in the solver's own indexing.
 */
data class ReadSurface(
    val corners: List<DoubleArray>,
    val normal: DoubleArray,
    val kind: String? = null,
    val id: String? = null,
    val index: Int
)
