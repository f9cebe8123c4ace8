package com.rentaro.render.captions.looks.kit

/** Result of [applyH]: the transformed point and its w coordinate. */
public data class ApplyHResult(
    public val p: DoubleArray,
    public val w: Double,
)
