package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.dom.Node
import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.h
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.plus
import com.rentaro.render.captions.looks.dom.toFixed
import com.rentaro.render.captions.looks.kit.AttrSource
import com.rentaro.render.captions.looks.kit.KnobGlow
import com.rentaro.render.captions.looks.kit.StageFrame
import com.rentaro.render.captions.looks.kit.WordRow
import com.rentaro.render.captions.looks.kit.WordSpan
import com.rentaro.render.captions.looks.kit.fontStack
import com.rentaro.render.captions.looks.kit.glowShadow
import com.rentaro.render.captions.looks.kit.gradientFill
import com.rentaro.render.captions.looks.kit.heldStyles
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// ─── paint ──────────────────────────────────────────────────────────────────
// The glyph and its treatment, and the word/beat wrappers that carry the
// transforms, tilt and held 3-D cards.

/** Rounds to two decimals; non-finite values become 0. */
private fun roundTo2(n: Double): Double = if (n.isFinite()) jsRound(n * 100.0) / 100.0 else 0.0
/**
 * Non-finite values render as "0px".
 */
private fun cssPx(n: Double): String = "${jsNumber(roundTo2(n))}px"

private const val RING = 16;              // copies in each shadow ring
private const val SHADOW_DROP_EM = 0.06; // small-tier drop shadow, as a fraction of em
private const val BLOCK_DEPTH_EM = 0.09; // how far the block finish's side extends
private const val CUSHION_SWELL_EM = 0.07; // inflate distance of a cushion
private const val CUSHION_DEPTH_EM = 0.05;
private const val BLOCK_DIR_X = 0.35;
private const val BLOCK_DIR_Y = 1.0; // side direction, down-right
private const val SPOKEN_PAD_EM = 0.14;  // highlight box padding
private const val ANCHOR_EM = 2.2;   // baseline box height, as a multiple of em
private const val RAMP_FROM = 0.8;   // ramp size of the first letter, in em
private const val RAMP_TO = 1.2;     // ramp size of the last letter, in em

/** Font family stack: the user's family if any, the face's family, the lark
 *  fallback family for the tier, then the system stack. */
private fun familyFor(p: Piece): String {
    val host = if (p.tier == "small") "lark-deva-text" else "lark-deva-heavy";
    val userFamily = p.face.userFamily;
    // Double quotes are stripped so a user family can't break out of its quoted CSS name.
    val userPart = if (!userFamily.isNullOrEmpty()) "\"${userFamily.replace("\"", "")}\", " else "";
    return "${userPart}\"${p.face.family}\", \"$host\", ${fontStack()}";
}

/** The shadow stack for one glyph: rings for edge ink and a cushion's swell,
 *  side copies stepped down-right for a block or a cushion, a small-tier drop
 *  shadow, and the dress glow. */
private fun shadowsFor(p: Piece, look: LarkStyle, dress: Dress, lite: Boolean): String? {
    val shadows = mutableListOf<String>();
    // Sixteen copies evenly spaced on a circle of radius `d`: copy 4 sits at angle π/2, offset (0,
    // d).
    val ring = fun (d: Double, colour: String) { for (i in 0 until RING) { val a = 2 * PI * i / RING; shadows += "${cssPx(cos(a) * d)} ${cssPx(sin(a) * d)} 0 $colour" }; }
    val sdice = fun (given: Double) {
        val depth = given * p.px;
        // One side copy per pixel of depth, clamped to 2..14 (2..4 in lite): at 100px a block is
        // 9px deep and gets 9 copies, or 4 in lite.
        val n = max(2, min(if (lite) 4 else 14, jsRound(depth).toInt()));
        // Copies step evenly to the full depth; the last sits at (0.35·depth, depth).
        for (i in 1..n) { val d = depth * i / n; shadows += "${cssPx(d * BLOCK_DIR_X)} ${cssPx(d * BLOCK_DIR_Y)} 0 ${look.colours.side}" };
    };
    // Small-tier words never get the edge-ink ring.
    look.edgeInk?.let { if (p.tier != "small") ring(it.edgeEm * p.px, if (p.light == true) look.colours.side else p.color) };
    if (p.finish == "cushion") ring(CUSHION_SWELL_EM * p.px, "currentColor"); // the inflated dome
    if (p.finish == "block") sdice(BLOCK_DEPTH_EM);
    if (p.finish == "cushion") sdice(CUSHION_DEPTH_EM);
    // The drop shadow only appears on small-tier words when the look has no outline.
    if (p.tier == "small" && look.outlineEm == 0.0) shadows += "0 ${cssPx(p.px * SHADOW_DROP_EM)} 0 ${look.colours.shadow}";
    glowShadow(dress.glow?.let { KnobGlow(it.color, it.strength) }, p.px)?.let { shadows += it };
    return if (shadows.isNotEmpty()) shadows.joinToString(", ") else null;
}

/** Is the tick inside this word's spoken window? */
private fun isSpoken(p: Piece, t: Double): Boolean = t >= p.at && t < p.at + max(p.len, 0.05);

/** A word's style. `drawn` carries position, motion and scale; `extra` is
 *  merged last. Returns the style and whether the word is on the edge-ink
 *  treatment. */
private fun wordStyle(
    drawn: Drawn,
    look: LarkStyle,
    dress: Dress,
    lite: Boolean,
    t: Double,
    extra: Map<String, Any?>? = null
): WordStyleResult {
    val p = drawn.piece;
    val f = p.face;
    val live = if (dress.spoken != null && isSpoken(p, t)) dress.spoken else null;
    val edged = look.edgeInk != null && p.tier != "small";
    // Edge-inked words take the side colour unless light; a spoken colour never replaces it.
    var colour = if (edged && p.light != true) look.colours.side else p.color;
    if (live?.kind == "color" && !edged) colour = live.color;
    /** A word's own motion and treatment ride on the piece. */
    val o = p.own;
    val scaled = drawn.scale * o.scale * (if (live?.kind == "grow") live.grow else 1.0);
    val transforms = listOf(
        "translate(${cssPx(drawn.dx + o.dx * p.px)}, ${cssPx(drawn.dy + o.dy * p.px)})",
        if (drawn.turn + o.rotate == 0.0) "" else "rotate(${jsNumber(roundTo2(drawn.turn + o.rotate))}deg)",
        if (scaled == 1.0) "" else "scale(${jsNumber(roundTo2(scaled * 1000) / 1000)})",
        if (f.skew != null && f.skew != 0.0) "skewX(${jsNumber(f.skew)}deg)" else ""
    ).filter { it.isNotEmpty() }.joinToString(" ");
    /** A word's own opacity multiplies the beat's; `hidden` zeroes it. */
    val opacity = roundTo2((if (o.hidden) 0.0 else maxOf(0.0, minOf(1.0, drawn.opacity * o.opacity))) * 1000) / 1000;
    /** The dress's text gradient, unless the word has its own gradient or
     *  colour, is edge-inked, or is big-tier. */
    val fill = if (!o.ownGradient && !edged && p.tier != "big" && dress.textGradient != null && p.style?.color == null) dress.textGradient else null;
    // No shadow stack when a gradient fills the glyph; a spoken glow is still added below.
    var shadow: String? = if (o.ownGradient || fill != null) null else shadowsFor(p, look, dress, lite);
    // With no shadow stack, only the glow remains.
    if (live?.kind == "glow") shadow = listOf(shadow, "0 0 ${cssPx(p.px * 0.3)} ${live.color}").filterNotNull().joinToString(", ");
    var wordCss = css(
        "display" to "inline-block",
        "position" to "relative",
        "whiteSpace" to "pre",
        "fontFamily" to familyFor(p),
        "fontSize" to cssPx(p.px),
        "fontWeight" to f.weight,
        "fontStyle" to if (f.italic == true) "italic" else "normal",
        "letterSpacing" to cssPx(p.px * f.tracking + (f.extraTrackPx ?: 0.0)),
        "lineHeight" to 1,
        "color" to colour,
        "textShadow" to shadow,
        "fontOpticalSizing" to "none",
        "fontKerning" to "normal",
        "transform" to transforms.ifEmpty { null },
        "transformOrigin" to "50% 50%",
        "opacity" to opacity
    );
    drawn.blur?.let { wordCss = wordCss + it.style };
    if (fill != null) wordCss = wordCss + gradientFill(fill.stops, fill.angle);
    if (extra != null) wordCss = wordCss + extra;
    if (live?.kind == "box") wordCss = wordCss + css(
        "backgroundColor" to live.color,
        "boxShadow" to "0 0 0 ${cssPx(p.px * SPOKEN_PAD_EM)} ${live.color}",
        "borderRadius" to cssPx(p.px * 0.18)
    );
    val styled = if (live?.kind == "underline") wordCss + css("textDecoration" to "underline", "textDecorationColor" to live.color) else wordCss;
    return WordStyleResult(styled, edged);
}

// ─── rows: flow (one line/column) and scatter (free-angle words) ────────────

private fun src(p: Piece): AttrSource = AttrSource(p.id, p.start, p.end, p.style)

/** A letter-by-letter ramp (`finish == "ramp"`): codepoint sizes step from
 *  0.8 to 1.2 em, one span per codepoint. */
private fun rampLetters(p: Piece): List<Node> {
    val letters = codePoints(p.text);
    // At least 1 so a single letter doesn't divide by zero; with 5 letters the middle one is 0.8 +
    // 0.4·2/4 = 1.0 em.
    val span = max(1, letters.size - 1);
    return letters.mapIndexed { i, c ->
        h("span", css(
            "fontSize" to cssPx(p.px * (RAMP_FROM + (RAMP_TO - RAMP_FROM) * i / span))
        ), c)
    };
}

/** An absolutely placed box whose baseline sits at (x, y), shifted by its
 *  anchor and optionally rotated. */
private fun baselineBox(x: Double, y: Double, d: Double, shift: String, content: Any, rotate: Double = 0.0, originDown: Double = 0.0): Node {
    val anchor = when (shift) { "middle" -> "translateX(-50%)"; "end" -> "translateX(-100%)"; else -> "" };
    // Rotate is listed before the anchor shift, so the shift applies first and the box turns about
    // the anchor point, `originDown` above the baseline.
    val first = listOf(if (rotate != 0.0) "rotate(${jsNumber(roundTo2(rotate))}deg)" else "", anchor)
        .filter { it.isNotEmpty() }.joinToString(" ");
    // The zero-width strut of height `d` sets the flex baseline `d` below the box top, so with top
    // at y − d the content's baseline lands on y.
    return h("div", css(
        "position" to "absolute", "left" to cssPx(x), "top" to cssPx(y - d),
        "display" to "flex", "alignItems" to "baseline", "whiteSpace" to "nowrap",
        "transformOrigin" to "0px ${cssPx(d - originDown)}",
        "transform" to first.ifEmpty { null }
    ), h("span", css("display" to "inline-block", "width" to 0, "height" to cssPx(d))), content);
}

/** A row of unrotated words as one flex line, placed at its anchor on the
 *  baseline. */
private fun flowRow(drawns: List<Drawn>, look: LarkStyle, dress: Dress, lite: Boolean, t: Double): Node {
    val first = drawns[0].piece;
    val last = drawns[drawns.size - 1].piece;
    val j = first.anchor;
    // The anchor x is the first word's left edge, the last word's right edge, or the midpoint of
    // the span between them.
    val x = when (j) {
        "start" -> first.x;
        "end" -> last.x + last.w;
        else -> (first.x + last.x + last.w) / 2;
    };
    // The row baseline comes from the first word without its drop; each word's own drop is applied
    // as `top` below.
    val y = first.y - first.drop;
    // The strut is sized from the largest word, so it stands taller than any glyph in the row.
    val d = drawns.maxOf { it.piece.px } * ANCHOR_EM;
    val gap = roundTo2(first.gap);
    val xs = drawns.map { drawn ->
        val result = wordStyle(drawn, look, dress, lite, t, if (drawn.piece.drop != 0.0) css("top" to cssPx(drawn.piece.drop)) else null);
        WordSpan(src(drawn.piece),
            children = if (drawn.piece.finish == "ramp" && drawn.piece.tier == "big") rampLetters(drawn.piece) else drawn.piece.text,
            style = result.css,
            ownDrawn = result.ownDrawn
        );
    };
    return baselineBox(x, y, d, j, WordRow(xs, gap));
}

/**
 * Words at free angles sit in their own positioned baseline boxes, each
 * centred on its word and rotated about the middle of its cap height, cap
 * height measured from the font, not the em.
 */
private fun scatteredRow(drawns: List<Drawn>, look: LarkStyle, dress: Dress, lite: Boolean, t: Double): Node {
    val xs = drawns.map { drawn ->
        val p = drawn.piece;
        val d = ANCHOR_EM * p.px;
        val cap = capOf(p.face, p.text) * p.px;
        val result = wordStyle(drawn, look, dress, lite, t);
        baselineBox(p.x + p.w / 2, p.y, d, "middle",
            WordSpan(src(p), text = p.text, style = result.css, ownDrawn = result.ownDrawn),
            p.rot, cap / 2);
    };
    return WordRow(xs, style = css("position" to "absolute", "left" to 0, "top" to 0, "width" to 0, "height" to 0));
}

/**
 * Text bent along an arc: one positioned span per glyph, placed on the circle
 * and rotated tangent to it. A ramp finish sizes glyphs by their index.
 */
private fun bentRow(drawn: Drawn, look: LarkStyle, dress: Dress, lite: Boolean, t: Double): Node {
    val p = drawn.piece;
    val bend = p.bend!!;
    val letters = letterAdvances(p.text, p.face, p.px);
    val total = letters.sumOf { it.w };
    val cap = capOf(p.face, p.text) * p.px;
    val cx = bend.cx;
    // The container top sits one cap height above the top of the circle.
    val top = bend.cy - bend.r - cap;
    val left = cx - p.w / 2;
    /** Height of each glyph's baseline strut, which is also its rotation
     *  origin. */
    val originDown = p.px * ANCHOR_EM * RAMP_TO;
    val ramp = p.finish == "ramp";
    val originStyle = css(
        "position" to "absolute", "left" to cssPx(left), "top" to cssPx(top),
        "width" to cssPx(p.w), "height" to cssPx(cap), "transformOrigin" to "50% 100%"
    );
    val result = wordStyle(drawn, look, dress, lite, t, originStyle);
    val glyphs = mutableListOf<Node>();
    var run = 0.0;
    letters.forEachIndexed { i, g ->
        val centre = run + g.w / 2 - total / 2;
        run += g.w;
        // A space still advances `run` and `i`, so the gap stays on the arc and ramp sizes keep
        // counting through it.
        if (g.ch == " ") return@forEachIndexed;
        // Arc length over radius gives the angle; angle 0 is the top of the circle, (cx, cy − r),
        // and positive angles run clockwise to the right.
        val a = centre / bend.r;
        val gx = bend.cx + bend.r * sin(a);
        val gy = bend.cy - bend.r * cos(a);
        val frac = if (ramp) RAMP_FROM + (RAMP_TO - RAMP_FROM) * i / max(1, letters.size - 1) else 1.0;
        glyphs += h("span", css(
            "position" to "absolute", "left" to cssPx(gx - left), "top" to cssPx(gy - top - originDown),
            "display" to "flex", "alignItems" to "baseline", "transformOrigin" to "0px ${cssPx(originDown)}",
            "transform" to "rotate(${jsNumber(roundTo2(a * 180 / PI))}deg) translateX(-50%)", // tangent to the arc
            "letterSpacing" to 0
        ),
            h("span", css("display" to "inline-block", "width" to 0, "height" to cssPx(originDown))),
            h("span", css("display" to "inline-block", "fontSize" to (if (frac == 1.0) null else cssPx(p.px * frac))), g.ch)
        );
    };
    return WordRow(listOf(WordSpan(src(p), children = glyphs, style = result.css, ownDrawn = result.ownDrawn)),
        style = css("position" to "absolute", "left" to 0, "top" to 0, "width" to 0, "height" to 0));
}

/**
 * One beat's word rows on a layer, wrapped in the beat's follow, hold, push,
 * group and dress transforms; a held beat wraps its rows in its cards.
 */
private fun beatNodes(bf: BeatFrame, layer: String, look: LarkStyle, lite: Boolean, t: Double): List<Node> {
    val live = bf.drawn.filter { it.piece.layer == layer };
    // A beat with no word above 0.001 opacity on this layer draws nothing, not even an empty
    // wrapper.
    if (!live.any { it.opacity > 0.001 }) return emptyList();
    /** Rows keep their encounter order. */
    val rows = mutableMapOf<String, MutableList<Drawn>>();
    live.forEach { rows.getOrPut(it.piece.row) { mutableListOf() }.add(it) };
    val dress = bf.dress;
    // Sorts the row in place by x, then picks the bent, scattered or flow layout.
    fun rowNode(ds0: MutableList<Drawn>): Node {
        // The sort is stable, so words with equal x keep their encounter order.
        ds0.sortWith(Comparator { a, b -> if (a.piece.x < b.piece.x) -1 else if (a.piece.x > b.piece.x) 1 else 0 });
        return when {
            // A bent word gets the arc layout only when alone on its row; sharing a row sends it
            // to the scattered layout.
            ds0.size == 1 && ds0[0].piece.bend != null -> bentRow(ds0[0], look, dress, lite, t);
            ds0.any { it.piece.rot != 0.0 || it.piece.bend != null } -> scatteredRow(ds0, look, dress, lite, t);
            else -> flowRow(ds0, look, dress, lite, t);
        };
    }
    /** The tilt and scale pivot on the centre of the beat's pieces (the stage
     *  centre when the bounds aren't finite); the group shift slides it. */
    val box = boundsOf(bf.drawn.map { it.piece });
    val ox = if (box.x0.isFinite())  (box.x0 + box.x1) / 2 else bf.stage.w / 2;
    val oy = if (box.y0.isFinite())  (box.y0 + box.y1) / 2 else bf.stage.h / 2;
    val g = bf.group;
    /** A held beat skips the hold and follow shifts. */
    val held = bf.held;
    val hold = if (held != null) null else bf.hold;
    val stageW = bf.stage.w;
    val stageH = bf.stage.h;
    val follow = if (held != null) null else bf.follow;
    // Follow and hold shifts apply in stage space, push scales about the stage centre, then group
    // shift, dress turn and scale pivot on (ox, oy).
    val transforms = listOf(
        if (follow != null) "translate(${cssPx(follow.dx)}, ${cssPx(follow.dy)})" else "",
        if (hold != null) "translate(${cssPx(hold.x)}, ${cssPx(hold.y)}) rotate(${toFixed(hold.rot, 4)}deg) scale(${toFixed(hold.s, 5)})" else "",
        if (bf.push == 1.0) "" else "translate(${cssPx(stageW / 2)}, ${cssPx(stageH / 2)}) scale(${toFixed(bf.push, 5)}) translate(${cssPx(-stageW / 2)}, ${cssPx(-stageH / 2)})",
        "translate(${cssPx(g.dx + ox)}, ${cssPx(g.dy + oy)})",
        if (dress.turn == 0.0) "" else "rotate(${jsNumber(roundTo2(dress.turn))}deg)",
        /** Dress and group scale about the same centre as the tilt. */
        "scale(${jsNumber(roundTo2(dress.scaleX * g.scale * 1000) / 1000)}, ${jsNumber(roundTo2(dress.scaleY * g.scale * 1000) / 1000)})",
        "translate(${cssPx(-ox)}, ${cssPx(-oy)})"
    ).filter { it.isNotEmpty() }.joinToString(" ");
    /** The dress and group opacities multiply. */
    val opacity = roundTo2(dress.opacity * g.opacity * 1000) / 1000
    fun wrap(nodes: List<Node>): Node = h("div", css(
        "position" to "absolute", "left" to 0, "top" to 0,
        "width" to cssPx(stageW), "height" to cssPx(stageH),
        "transformOrigin" to "0 0", "transform" to transforms, "opacity" to opacity,
    ), nodes, attrs = mapOf("data-lark-beat" to ""));
    if (held == null) return listOf(wrap(rows.values.map { rowNode(it) }));
    /** Held mode: rows whose first piece belongs to a held block with a view
     *  ride that block's card; other rows are not drawn. */
    val out = mutableListOf<Node>();
    held.forEach { block ->
        val v = block.view ?: return@forEach;
        // A row is matched by its first piece's id only; a row matching several blocks is drawn on
        // each of their cards.
        val matched = rows.values.filter { ds -> block.ids.contains(ds[0].piece.id) };
        if (matched.isEmpty()) return@forEach;
        val hs = heldStyles(v, "frame", StageFrame(stageW, stageH), lite);
        var node = wrap(matched.map { rowNode(it) });
        // The inner style wraps the beat wrapper and the outer style wraps both.
        hs.stage?.let { node = h("div", it, node) };
        out += h("div", hs.top, node, attrs = mapOf("data-lark-held" to ""));
    };
    return out;
}

/** One rendered layer as a single div: its beats' rows, plus the defs for
 *  the blur filters on its pieces. Null when the layer has no rows. */
private fun layerDiv(frame: LarkFrame, layer: String, look: LarkStyle, width: Double, height: Double, lite: Boolean, t: Double): Node? {
    val kids = frame.beats.flatMap { beatNodes(it, layer, look, lite, t) };
    if (kids.isEmpty()) return null;
    val defs = mutableMapOf<String, Node>();
    frame.beats.forEach { bf ->
        bf.drawn.forEach { dn ->
            val blur = dn.blur;
            val blurDefs = blur?.defs;
            if (dn.piece.layer == layer && blur != null && blurDefs != null && dn.opacity > 0.001)
                // Keyed by the filter string, so pieces sharing a filter emit its defs once; only
                // visible pieces on this layer contribute.
                defs[blur.style["filter"].toString()] = blurDefs;
        }
    };
    return h("div", css(
        "position" to "absolute", "left" to 0, "top" to 0,
        "width" to cssPx(width), "height" to cssPx(height),
        "overflow" to "visible", "pointerEvents" to "none"
    ), defs.values.toList(), kids, attrs = mapOf("data-lark-layer" to layer));
}

/** A frame as two layer divs, behind and front, each with its own rows and
 *  blur defs. */
fun renderFrame(frame: LarkFrame, style: LarkStyle, width: Double, height: Double, lite: Boolean, t: Double): LookFrame {
    val back = layerDiv(frame, "behind", style, width, height, lite, t);
    val front = layerDiv(frame, "front", style, width, height, lite, t);
    // The back layer is left out when it has no rows; front may be null as well.
    return if (back != null) LookFrame(back, front) else LookFrame(front = front);
}
