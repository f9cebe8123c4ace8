/*
 * One token of a parsed figure, carrying its value, unit, currency and glue fields.
 */
package com.rentaro.render.captions.looks.kit

internal class FigTok(
    val kind: String,
    val value: Double? = null,
    val unit: String? = null,
    val spoken: Boolean? = null,
    val cur: String? = null,
    val glue: Double? = null,
    val gluePercent: Boolean = false,
    val digits: Int? = null,
) {
    /**
     * The percent flag counts as glue even when glue is null.
     */
    val hasGlue: Boolean get() = gluePercent || glue != null
}
