/*
 * Sorts graphic keyframes in ascending order of their t field.
 */
package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicKeyframe

internal class ArrangeKeyframeComparator : Comparator<GraphicKeyframe> {
    /**
     * Equal t values give 0, so a stable sort keeps their existing order.
     */
    override fun compare(a: GraphicKeyframe, b: GraphicKeyframe): Int = compareValues(a.t, b.t)
}
