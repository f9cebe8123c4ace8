package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.WordStyleOverride

/** A word of caption text plus its timing. */
public data class AttrSource(
    public val id: String,
    public val start: Double,
    public val end: Double,
    public val style: WordStyleOverride? = null,
    public val text: String? = null,
)
