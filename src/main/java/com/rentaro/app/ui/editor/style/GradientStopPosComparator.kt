/*
 * Orders GradientStop values by their pos, ascending, via compareValues.
 */
package com.rentaro.app.ui.editor.style

import com.rentaro.core.model.GradientStop

class GradientStopPosComparator<T> : Comparator<GradientStop> { override fun compare(a: GradientStop, b: GradientStop): Int = compareValues(a.pos, b.pos) }
