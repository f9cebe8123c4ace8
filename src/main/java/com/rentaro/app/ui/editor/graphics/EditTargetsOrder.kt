/*
 * Compares graphics instances by startMs, so sorting puts earlier-starting graphics first.
 */
package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.GraphicsInstance

/** Orders graphics by start time. */
internal class EditTargetsOrder : Comparator<GraphicsInstance> {
    override fun compare(left: GraphicsInstance, right: GraphicsInstance) =
        compareValues(left.startMs, right.startMs)
}
