package com.rentaro.render.captions.looks.finch

/** A circular arc of radius [r] centred at ([cx], [cy]). Pure data. */
data class ArcPath(val cx: Double, val cy: Double, val r: Double) : RowPath() {
    /**
     * The kind is fixed as "arc" whatever the centre or radius.
     */
    override val kind: String get() = "arc"
}
