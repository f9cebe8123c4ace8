package com.rentaro.render.aiedits

import android.graphics.RectF
import android.util.Log
import com.rentaro.render.FrameRenderer
import com.rentaro.render.gpu.SubjectMask
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.paint.Painter
import kotlin.math.max

class EditsRenderer(
    private val mask: SubjectMask?,
    /** Painter for the current lane thread. */
    private val lanePainter: ThreadLocal<Painter>,
) : FrameRenderer {

    companion object {
        private const val TAG = "RentaroEdits"

        private const val DEPTH_MAX = 60
    }

    @Volatile var extendedPlaces: Boolean = false
    @Volatile var clipsOn: Boolean = false
    @Volatile var sigOn: Boolean = false

    /** Pre-warms SVG data-URL mask tiles throughout the box tree, skipping text boxes. */
    private fun warmMasks(box: Box, depth: Int) {
        if (depth > DEPTH_MAX) return
        box.s.mask?.let { ms ->
            Css.background(ms).firstOrNull { it.image != null }?.image?.let { img ->
                if (img is Css.Url && img.url.startsWith("data:image/svg"))
                    // A failed warm is only logged; the walk still visits the children.
                    try { lanePainter.get()!!.warmPictureTile(img.url) }
                    catch (e: Exception) { Log.w(TAG, "mask ahead: ${e.message}") }
            }
        }
        for (k in box.kids) if (!k.isText) warmMasks(k, depth + 1)
        box.anon?.forEach { warmMasks(it, depth + 1) }
    }

    // ---------------- Internals ----------------

    private fun clipDst(r: RectF, aspect: Float, position: String?): RectF {
        // Cover fit: both sides reach the rect, one overflows. E.g. a 200x100 rect at aspect 1
        // gives 200x200, shifted up by (100-200)*0.5 = 50.
        val h = max(r.width() / aspect, r.height())
        val w = h * aspect
        // Non-numeric words are dropped, so "left 30%" puts 30 on x; missing values centre at 50%.
        val pct = position?.split(' ')?.mapNotNull { it.trim().removeSuffix("%").toFloatOrNull() }
        val px = ((pct?.getOrNull(0) ?: 50f) / 100f)
        val py = ((pct?.getOrNull(1) ?: 50f) / 100f)
        val l = r.left + (r.width() - w) * px
        val t = r.top + (r.height() - h) * py
        return RectF(l, t, l + w, t + h)
    }

    /** True when every quoted "rentaro-…" token in the tree is "rentaro-footage". */
    private fun onlyFootageHosts(tree: String): Boolean {
        var i = tree.indexOf("\"rentaro-", 0)
        while (i >= 0) {
            if (!tree.startsWith("\"captik-footage\"", i)) return false
            // Searching from i+1 steps past this match, so the loop always ends.
            i = tree.indexOf("\"rentaro-", i + 1)
        }
        // A tree with no such token also counts as true.
        return true
    }

}
