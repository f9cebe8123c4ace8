package com.rentaro.app.render

import android.content.Context
import android.graphics.Canvas
import com.rentaro.app.aiedits.AiEditRuns
import com.rentaro.app.ui.editor.style.FontFiles
import com.rentaro.core.model.Project
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.resolvedLines
import com.rentaro.render.FrameRenderer
import com.rentaro.render.LayerStack
import com.rentaro.render.captions.BlendedCaptions
import com.rentaro.render.captions.CaptionBlends
import com.rentaro.render.captions.CaptionTemplates
import com.rentaro.render.captions.PersonMask
import com.rentaro.render.captions.TwoPlaneRenderer
import com.rentaro.render.captions.looks.LookInputs
import com.rentaro.render.graphics.GraphicsLayer
import com.rentaro.render.matte.MaskPack
import com.rentaro.render.watermark.WatermarkRenderer

/**
 * Builds the renderer stack for a project.
 */
object ProjectLayers {

    /** Bottom -> top. */
    fun build(
        context: Context,
        p: Project,
        w: Int,
        h: Int,
        watermark: Boolean,
    ): List<FrameRenderer> = LookInputs.using(LookHostInputs.of(p)) { buildLayers(context, p, w, h, watermark) }

    /**
     * Layers are appended bottom to top, so the list order is the draw order. This runs inside the
     * LookInputs scope that build opens.
     */
    private fun buildLayers(context: Context, p: Project, w: Int, h: Int, watermark: Boolean): List<FrameRenderer> {
        val out = mutableListOf<FrameRenderer>()
        // Register the user font files before any layer computes a font family.
        FontFiles.registerAll(context)
        // The AI edit's own layer is the bottom one, as in the editor's preview.
        aiEdit(context, p, w, h, p.matte?.packFile?.let { runCatching { MaskPack.open(java.io.File(it)) }.getOrNull() })
            ?.let { out.add(it) }
        // "under" graphics render below the captions and the watermark.
        if (p.graphics.any { it.cap == "under" }) out.add(GraphicsLayer(context, p.graphics, w, h, true))
        // Captions are skipped while an AI edit look is active.
        if (AiEditRuns.lookOf(p) == null) {
            // Blends wrap the template layers of their lines.
            out.add(
                EditRender.onEditClock(
                    p,
                    CaptionBlends.layer(p.style, p.resolvedLines()) { single -> CaptionTemplates.layer(context, single, p.style, w, h) },
                ),
            )
        }
        if (p.graphics.isNotEmpty()) out.add(GraphicsLayer(context, p.graphics, w, h))
        if (watermark) out.add(WatermarkRenderer(w, h))
        return out
    }

    /**
     * The layer stack split into a plane drawn behind the person mask and the layers drawn in
     * front of it. [behind] is null when nothing goes behind.
     */
    class Planes(val behind: FrameRenderer?, val front: List<FrameRenderer>)

    /**
     * Exposes only the behind / front half of a two-plane renderer.
     */
    private class BehindPlane(private val tp: TwoPlaneRenderer) : FrameRenderer {
        override fun frameKey(timeUs: Long) = tp.behindKey(timeUs)
        override fun draw(canvas: Canvas, timeUs: Long) = tp.drawBehind(canvas, timeUs)
    }
    private class FrontPlane(private val tp: TwoPlaneRenderer) : FrameRenderer {
        override fun frameKey(timeUs: Long) = tp.frontKey(timeUs)
        override fun draw(canvas: Canvas, timeUs: Long) = tp.drawFront(canvas, timeUs)
    }

    /**
     * The split only happens with a mask and no AI edit look. Otherwise everything goes on the
     * front plane via build.
     */
    fun planes(context: Context, p: Project, w: Int, h: Int, watermark: Boolean, mask: PersonMask?): Planes = LookInputs.using(LookHostInputs.of(p)) {
        if (mask != null && AiEditRuns.lookOf(p) == null) {
            val resolved = p.resolvedLines()
            val l = CaptionTemplates.layer(context, resolved, p.style, w, h, mask)
            val behind = mutableListOf<FrameRenderer>()
            val front = mutableListOf<FrameRenderer>()
            // "under" graphics open the front plane, below the captions.
            if (p.graphics.any { it.cap == "under" }) front.add(GraphicsLayer(context, p.graphics, w, h, true))
            // This is computed over all lines, so one blended line sends every line through the
            // per-group path.
            val anyBlend = CaptionBlends.any(p.style, resolved)
            if (l is TwoPlaneRenderer) {
                if (!anyBlend) {
                    // The same TwoPlaneRenderer instance feeds both planes, each drawing its own
                    // half.
                    behind.add(BehindPlane(l))
                    front.add(FrontPlane(l))
                } else {
                    // Blends active: split each blend group onto both planes.
                    twoPlaneBlends(context, p, resolved, w, h, mask, behind, front)
                }
            } else {
                // Template isn't two-plane: lines flagged `behind` go on a separate layer
                // in the behind plane.
                val behindLines = resolved.filter { it.behind }
                if (behindLines.isEmpty()) {
                    front.add(
                        if (anyBlend) {
                            CaptionBlends.layer(p.style, resolved) { s -> CaptionTemplates.layer(context, s, p.style, w, h, mask) }
                        } else {
                            l
                        },
                    )
                } else {
                    behind.add(
                        CaptionBlends.layer(p.style, behindLines) { s -> CaptionTemplates.layer(context, s, p.style, w, h, mask) },
                    )
                    val frontLines = resolved.filter { !it.behind }
                    // When every line is flagged `behind`, the front plane gets no caption layer.
                    if (frontLines.isNotEmpty()) {
                        front.add(CaptionBlends.layer(p.style, frontLines) { s -> CaptionTemplates.layer(context, s, p.style, w, h, mask) })
                    }
                }
            }
            // Graphics sit above the captions; the watermark stays topmost.
            if (p.graphics.isNotEmpty()) front.add(GraphicsLayer(context, p.graphics, w, h))
            // Every front layer except graphics follows the edit clock.
            val frontLayers = front.map { if (it is GraphicsLayer) it else EditRender.onEditClock(p, it) }.toMutableList()
            // The watermark is added after the wrapping, so it never follows the edit clock.
            if (watermark) frontLayers.add(WatermarkRenderer(w, h))
            // All behind layers share one LayerStack and one edit-clock wrapper.
            Planes(behind = if (behind.isNotEmpty()) EditRender.onEditClock(p, LayerStack(behind)) else null, front = frontLayers)
        } else {
            Planes(behind = null, front = build(context, p, w, h, watermark))
        }
    }

    /**
     * The AI edit layer, or null when no AI edit look is selected or it can't be prepared.
     */
    fun aiEdit(context: Context, p: Project, w: Int, h: Int, mask: MaskPack?): FrameRenderer? {
        if (AiEditRuns.lookOf(p) == null) return null
        // This returns null when the AI edit can't be prepared, before any layer is built.
        if (AiEditRuns.ensure(context, p) == null) return null
        return AiEditRuns.layer(context, p, w, h, mask)?.let { EditRender.onEditClock(p, it) }
    }

    /**
     * Groups [lines] by their effective blend, builds one template layer per group and routes
     * each group's halves onto the behind and front planes, each wrapped in one BlendedCaptions.
     * Lines without a blend form the default group.
     */
    private fun twoPlaneBlends(
        context: Context,
        p: Project,
        lines: List<ResolvedLine>,
        w: Int,
        h: Int,
        mask: PersonMask?,
        behind: MutableList<FrameRenderer>,
        front: MutableList<FrameRenderer>,
    ) {
        // Keys are blend values and null is the default group. LinkedHashMap keeps first-seen
        // order: lines with blends A, none, A, B give groups A=[1,3], null=[2], B=[4] in that
        // order.
        val groups = LinkedHashMap<Int?, MutableList<ResolvedLine>>()
        for (rl in lines) groups.getOrPut(CaptionBlends.blendOf(p.style, rl)) { mutableListOf() }.add(rl)
        // One template layer per group, so every line of a group shares one layer.
        val built = groups.mapValues { (_, glines) -> CaptionTemplates.layer(context, glines, p.style, w, h, mask) }
        // keepWhole: a layer that can't be split is kept whole on this side.
        fun side(pick: (TwoPlaneRenderer) -> FrameRenderer?, keepWhole: Boolean): FrameRenderer? {
            fun one(l: FrameRenderer): FrameRenderer? {
                (l as? TwoPlaneRenderer)?.let(pick)?.let { return it }
                // The front side keeps a layer that can't be split whole. The behind side drops
                // it, so that group draws only once, in front.
                return if (keepWhole) l else null
            }
            // The null key is filtered out here, so `style!!` can't fail. The default group goes
            // in separately below.
            val entries = built.entries.filter { it.key != null }.mapNotNull { (style, l) ->
                one(l)?.let { style!! to it }
            }
            val default = built[null]?.let { one(it) }
            // This always returns a BlendedCaptions, even when no group yields a half, so both
            // planes always receive one.
            return BlendedCaptions(default, entries)
        }
        side(::BehindPlane, false)?.let { behind.add(it) }
        side(::FrontPlane, true)?.let { front.add(it) }
    }
}
