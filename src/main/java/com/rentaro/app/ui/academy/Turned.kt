package com.rentaro.app.ui.academy

import android.content.Context
import android.view.View
import android.widget.FrameLayout

// When `landscape` is set and the view is portrait, measures the inner view with
// swapped dimensions and rotates it 90°, so it fills the view turned sideways.
// Otherwise the inner view fills the view unrotated.
private class Turned(context: Context, private val child: View, private val landscape: Boolean) : FrameLayout(context) {
    init { addView(child, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    override fun onMeasure(width: Int, height: Int) {
        val w = MeasureSpec.getSize(width)
        val h = MeasureSpec.getSize(height)
        setMeasuredDimension(w, h)
        // The child is rotated only when landscape is requested and the view is taller than wide.
        // A square or wide view is never turned.
        val needTurn = landscape && w < h
        // A 1080×1920 view measures the child at 1920×1080.
        val cw = if (needTurn) h else w
        val ch = if (needTurn) w else h
        child.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY))
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val vw = r - l
        val vh = b - t
        val cw = child.measuredWidth
        val ch = child.measuredHeight
        child.layout(0, 0, cw, ch)
        // Widths differ only when onMeasure swapped them.
        val turned = cw != vw   // we swapped dims to turn it
        child.pivotX = cw / 2f
        child.pivotY = ch / 2f
        child.rotation = if (turned) 90f else 0f
        // Rotation is about the child's centre, which these offsets move to the view centre. For
        // 1080×1920 with child 1920×1080 they give -420 and +420, moving (960, 540) to (540, 960).
        child.translationX = if (turned) (vw - cw) / 2f else 0f
        child.translationY = if (turned) (vh - ch) / 2f else 0f
    }
}
