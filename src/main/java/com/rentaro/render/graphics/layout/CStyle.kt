/*
 * Builds and holds the computed style of one element: text, box, paint, transform and flex/grid
 * properties, most lengths already resolved to px. The `of` factory starts from the parent's
 * inheritable text fields via `child`, picks a default display from the tag, applies the optional
 * preflight defaults, and resolves font-size against the parent before anything else. It then
 * walks the authored property map, which is keyed by camel-case property names. Because the
 * element's own font size is fixed first, the helpers `pxOf` and `lenEmOf` can fold em, rem, vw
 * and vh into px while parsing. `copyPaintFrom` moves only the paint-related fields between two
 * styles.
 */
package com.rentaro.render.graphics.layout

import com.rentaro.render.graphics.css.Css

/**
 * Mutable record whose fields start at CSS-like initial values; `of` overwrites only the fields
 * named in the authored map.
 */
class CStyle {
    /**
     * Packed ARGB, opaque black; the `toInt()` is needed because 0xFF000000 does not fit a
     * positive Int literal.
     */
    var color: Int = 0xFF000000.toInt()
    /**
     * Replaced as a whole by `fontFamily` through `Css.families`, never merged with the inherited
     * list.
     */
    var fontStack: List<String> = listOf("Times New Roman", "serif")
    /**
     * fontWeight is numeric (400 normal, 700 bold); `bolder`/`lighter` are resolved against the
     * inherited value in `of`.
     */
    var fontSize: Float = 16f; var fontWeight: Int = 400; var italic = false
    /**
     * `LineHeight.Normal` until authored; `of` yields `Mult` for unitless numbers and `Px` for
     * lengths and percentages.
     */
    var lineHeight: LineHeight = LineHeight.Normal
    var letterSpacing = 0f; var wordSpacing = 0f
    /**
     * Stored as the authored keyword strings without validation.
     */
    var textAlign = "start"; var whiteSpace = "normal"; var textTransform = "none"
    var textShadows: List<Css.Shadow> = emptyList()
    /**
     * Null colors mean no `WebkitTextStrokeColor`/`WebkitTextFillColor` was given;
     * `WebkitTextStroke` without a color falls back to the text color.
     */
    var strokeW = 0f; var strokeColor: Int? = null; var fillColor: Int? = null
    /**
     * `wordBreak` can only turn this on, while `overflowWrap`/`wordWrap` can also turn it off
     * again.
     */
    var visible = true; var tabular = false; var breakAnywhere = false   // overflow-wrap: anywhere/break-word
    var strokeFirst = false
    /**
     * Null decoration fields mean unset; a `textDecoration` containing `none` clears `decoLine`.
     */
    var decoLine: String? = null; var decoColor: Int? = null; var decoThickness: Float? = null; var decoOffset: Float? = null
    var direction = ""
    var textWrapBalance = false
    var cursorEm = 16f
    /**
     * `display` holds the authored keyword, except that the two `-webkit-box` forms are stored as
     * `block`.
     */
    var display = "inline"; var position = "static"
    /**
     * Insets are null when absent; when present, em/rem/vw/vh are already folded into px and any
     * percent is kept.
     */
    var top: Css.Len? = null; var right: Css.Len? = null; var bottom: Css.Len? = null; var left: Css.Len? = null
    /**
     * Null means auto or a sizing keyword (`none`, `fit-content`, `max-content`, `min-content`)
     * that a length cannot express.
     */
    var width: Css.Len? = null; var height: Css.Len? = null; var minW: Css.Len? = null; var minH: Css.Len? = null; var maxW: Css.Len? = null; var maxH: Css.Len? = null
    /**
     * Four-entry box arrays use the order top, right, bottom, left, matching the
     * `marginTop`…`marginLeft` indices in `of`.
     */
    val margin = Array(4) { Css.Len.ZERO }
    val padding = Array(4) { Css.Len.ZERO }
    /**
     * Border widths are plain px; the em part is resolved with the element font size when parsed.
     */
    val borderW = FloatArray(4)
    /**
     * `borderWidth` upgrades a side still at `none` to `solid`, so a width alone makes the border
     * show.
     */
    val borderStyle = Array(4) { "none" }
    /**
     * A null entry means no color was parsed for that side.
     */
    val borderColor = arrayOfNulls<Int>(4)
    /**
     * Corner order is top-left, top-right, bottom-right, bottom-left, as used by the per-corner
     * radius keys.
     */
    val radiusX = Array(4) { Css.Len.ZERO }
    val radiusY = Array(4) { Css.Len.ZERO }   // elliptical: per-corner (x, y) — equal ⇒ circular
    /**
     * `radius` recomputes this from the x radii alone, while `corner` can only set it, never clear
     * it.
     */
    var hasRadius = false                      // any non-zero corner
    /**
     * Background layers from `Css.background`; the `background` shorthand takes `bgColor` from the
     * last layer.
     */
    var bg: List<Css.BgLayer> = emptyList()
    var bgColor: Int? = null; var bgSize: String? = null; var bgPosition: String? = null; var bgRepeat: String? = null
    var bgClipText = false            // background-clip:text → paint the bg image INKED through the glyphs
    /**
     * Clamped to 0..1 in `of`, so a percentage like `50%` becomes 0.5.
     */
    var opacity = 1f
    /**
     * Transform-related values are kept as raw strings for later parsing.
     */
    var transform: String? = null; var origin: String? = null
    var translate: String? = null; var rotate: String? = null; var scale: String? = null   // CSS Transforms L2
    var perspective: Float? = null                              // length, or null for none
    var perspectiveOrigin: String? = null
    var preserve3d = false                                      // transform-style: preserve-3d
    var backfaceHidden = false
    var transformBoxFill = false                                // transform-box fill/border-box
    /**
     * Set by `overflow` for hidden, clip, auto or scroll; `overflowX`/`overflowY` only change it
     * when their value is hidden or clip.
     */
    var overflowHidden = false
    /**
     * Null means no numeric z-index was given.
     */
    var zIndex: Int? = null
    var filter: String? = null; var blend: String? = null; var clipPath: String? = null
    var mask: String? = null; var maskSize: String? = null; var maskPosition: String? = null; var maskRepeat: String? = null    // css-masking-1
    var boxShadow: String? = null
    var flexDir = "row"; var flexWrap = false; var justify = "flex-start"; var alignItems = "stretch"; var alignSelf = "auto"
    var alignContent = "normal"; var justifyItems = "stretch"   // multi-line cross axis + grid inline-axis alignment of items
    /**
     * A null basis stands for `auto`/`content`; gaps default to zero.
     */
    var grow = 0f; var shrink = 1f; var basis: Css.Len? = null; var rowGap: Css.Len = Css.Len.ZERO; var colGap: Css.Len = Css.Len.ZERO
    var order = 0; var gridCols: String? = null; var gridRows: String? = null; var gridAutoRows: String? = null; var gridColumn: String? = null; var gridRow: String? = null  // grid-template rows / grid item spans
    var borderBox = false               // box-sizing: border-box
    var ellipsis = false                // text-overflow: ellipsis
    var lineClamp = 0                   // -webkit-line-clamp: N (0 = unlimited)
    var verticalAlign = "baseline"      // baseline/top/middle/bottom/sub/super
    var aspectRatio: Float? = null      // aspect-ratio w/h
    var objectFit = "fill"              // object-fit: cover/contain/fill/none/scale-down (replaced content)
    /**
     * The derived flags below read only `display`, `position` and `flexDir`, so they follow
     * whatever `of` last stored there.
     */
    val isFlex get() = display == "flex" || display == "inline-flex"
    val isGrid get() = display == "grid" || display == "inline-grid"
    val positioned get() = position != "static"
    /**
     * Only absolute and fixed leave the flow; relative and sticky still count as `positioned`.
     */
    val outOfFlow get() = position == "absolute" || position == "fixed"
    /**
     * `contents`, `block`, `flex` and `grid` are not inline-level here.
     */
    val inlineLevel get() = display == "inline" || display == "inline-block" || display == "inline-flex" || display == "inline-grid"
    /**
     * True for both `row` and `row-reverse`; `reverse` checks the suffix, so it applies to either
     * axis.
     */
    val isRow get() = flexDir.startsWith("row")
    val reverse get() = flexDir.endsWith("reverse")

    /** Copy the paint fields (text color/shadow/stroke/decoration, border colors, radii, background, opacity,
     *  transforms, filter, blend, clip, mask, box shadow) from [o] onto this. Font, layout, border width and
     *  border style fields stay untouched. */
    fun copyPaintFrom(o: CStyle) {
        // Plain field assignments share list and `Css.Len` references with `o` rather than
        // duplicating them.
        color=o.color; textShadows=o.textShadows; strokeW=o.strokeW; strokeColor=o.strokeColor; fillColor=o.fillColor
        visible=o.visible; strokeFirst=o.strokeFirst; decoLine=o.decoLine; decoColor=o.decoColor; decoThickness=o.decoThickness; decoOffset=o.decoOffset
        // The per-side arrays are `val`, so entries are copied into this style's own arrays
        // instead of sharing `o`'s arrays.
        for (i in 0..3) { borderColor[i]=o.borderColor[i]
            radiusX[i]=o.radiusX[i]; radiusY[i]=o.radiusY[i] }
        hasRadius=o.hasRadius; bg=o.bg; bgColor=o.bgColor; bgSize=o.bgSize; bgPosition=o.bgPosition; bgRepeat=o.bgRepeat; bgClipText=o.bgClipText
        opacity=o.opacity; transform=o.transform; origin=o.origin; translate=o.translate; rotate=o.rotate; scale=o.scale
        perspective=o.perspective; perspectiveOrigin=o.perspectiveOrigin; preserve3d=o.preserve3d; backfaceHidden=o.backfaceHidden; transformBoxFill=o.transformBoxFill
        zIndex=o.zIndex; filter=o.filter; blend=o.blend; clipPath=o.clipPath; mask=o.mask; maskSize=o.maskSize; maskPosition=o.maskPosition; maskRepeat=o.maskRepeat
        boxShadow=o.boxShadow
    }
    /**
     * True when the element is positioned or has any transform, translate, rotate, scale, filter
     * or perspective; in CSS each of these makes an element the containing block for absolutely
     * positioned descendants.
     */
    val holdsAbs get() = positioned || transform != null || filter != null || perspective != null || translate != null || scale != null || rotate != null
    /**
     * Only a background color, a background layer or a box shadow counts; borders alone do not.
     */
    val paintsOwnBox get() = bgColor != null || bg.isNotEmpty() || boxShadow != null

    companion object {
        /**
         * Tags in this set default to block even with preflight off; any other tag except the
         * preflight media tags defaults to inline.
         */
        private val BLOCK_TAGS = setOf("div","","section","article","header","footer","main","","","","","","","","","","blockquote","figure","figcaption","nav","aside","form","table","","")

        /** [preflight]: when true, apply a small UA-stylesheet subset: box-sizing:border-box, block display and
         *  vertical-align:middle for media (svg/img/canvas/video), and img max-width:100%. */
        fun of(tag: String, st: Map<String, Any?>, parent: CStyle?, root: Css.RootSize, preflight: Boolean = true): CStyle {
            // With no parent the element starts from the class defaults (16px serif, black).
            val s = if (parent != null) parent.child() else CStyle()
            // Only a default: an authored `display` in the map overrides it later.
            s.display = if (tag in BLOCK_TAGS) "block"
                        else if ((tag == "svg" || tag == "img" || tag == "canvas" || tag == "video") && preflight) "block" else "inline"
            // Preflight runs before the authored loop, so an authored `boxSizing`, `verticalAlign`
            // or `maxWidth` still wins.
            if (preflight) {
                // UA preflight `*{box-sizing:border-box}`: padding/border INSIDE the width.
                s.borderBox = true
                // Media default to vertical-align:middle.
                when (tag) { "img","canvas","svg","video" -> s.verticalAlign = "middle" }
                // UA `img{max-width:100%}`: a large intrinsic width shrinks to the container.
                if (tag == "img") s.maxW = Css.Len(0f, 100f)
            }
            // `strong` raises an inherited weight of 600 or more to 900, otherwise sets 700; e.g.
            // a `strong` inside bold 700 text gets 900.
            when (tag) { "","strong" -> s.fontWeight = if (s.fontWeight >= 600) 900 else 700
                "","" -> s.italic = true; ""->s.fontWeight=700; ""->s.fontWeight=700; ""->s.fontWeight=700 }
            // font-size resolves against the PARENT's font-size (percent / em bases)
            val fsv = st["fontSize"]
            // Font size is resolved before the loop so every other em value uses this element's
            // final size; percent and em both use the parent's size, e.g. `1.5em` or `150%` under
            // a 20px parent gives 30px.
            if (fsv != null) { val L = Css.len(fsv); val pfs = parent?.fontSize ?: 16f
                // rem always uses a fixed 16px base, and vw/vh use the root size; `auto` falls
                // through to the keyword branch.
                if (L != null && !L.auto) s.fontSize = L.px + L.pct * pfs/100f + L.em * pfs + L.rem * 16f + L.vw * root.w/100f + L.vh * root.h/100f
                else { val kw = fsv as? String; if (kw != null) s.fontSize = when (kw) {
                    "x-large"->24f; "large"->18f; "medium"->16f; "small"->13f; "smaller"->pfs/1.2f; "larger"->pfs*1.2f; else->s.fontSize } } }
            // `fs` is this element's own resolved size, the em base for all other properties
            // below.
            val fs = s.fontSize
            // apply every other authored prop
            for ((k, vRaw) in st) {
                // Null values are skipped, leaving the inherited or default value in place.
                val v = vRaw ?: continue
                // `vs` is null for numeric values, which is why many branches test `v is Number`
                // or pass `v` to the length helpers.
                val vs = v as? String
                // Keys that match no branch are ignored.
                when (k) {
                    "fontWeight" -> s.fontWeight = when { v is Number -> v.toInt(); v=="bold"->700; v=="normal"->400; v=="bolder"->if(s.fontWeight>=350)if(s.fontWeight>=550)900 else 700 else 400
                        // Relative weights use the inherited value: bolder maps below 350 to 400,
                        // 350–549 to 700 and 550+ to 900; lighter maps below 550 to 100, 550–749
                        // to 400 and 750+ to 700. A numeric string such as "600" is parsed, and
                        // anything unreadable keeps the current weight.
                        v=="lighter"->if(s.fontWeight<550)100 else if(s.fontWeight>=750)700 else 400; else->vs?.toIntOrNull() ?: s.fontWeight }
                    "fontStyle" -> s.italic = vs=="italic"||vs=="oblique"
                    "color" -> { val c=Css.color(vs); if(c!=null) s.color=c }
                    "fontFamily" -> if (vs!=null) s.fontStack = Css.families(vs)
                    "textAlign" -> if (vs!=null) s.textAlign = vs
                    "whiteSpace" -> if (vs!=null) s.whiteSpace = vs
                    "textWrap" -> { if (vs=="nowrap") s.whiteSpace = if (s.whiteSpace=="") "" else "nowrap"; if (vs=="balance") s.textWrapBalance=true }
                    "textTransform" -> if (vs!=null) s.textTransform = vs
                    "letterSpacing" -> s.letterSpacing = if (vs=="normal") 0f else pxOf(fs, root, v) ?: s.letterSpacing
                    "wordSpacing" -> s.wordSpacing = if (vs=="normal") 0f else pxOf(fs, root, v) ?: s.wordSpacing
                    "lineHeight" -> s.lineHeight = when { v is Number -> LineHeight.Mult(v.toFloat()); vs=="normal" -> LineHeight.Normal
                        // A unitless string such as "1.5" is a multiplier like a number, while a
                        // percentage becomes px against the element size, e.g. `150%` at 16px
                        // gives 24px; an unreadable percent number counts as 100%.
                        vs?.toFloatOrNull() != null -> LineHeight.Mult(vs.toFloat()); vs != null && vs.endsWith("%") -> LineHeight.Px((vs.dropLast(1).toFloatOrNull() ?: 100f) * fs / 100f)
                        else -> { val px = pxOf(fs, root, v); if (px != null) LineHeight.Px(px) else s.lineHeight } }
                    "textShadow" -> s.textShadows = Css.shadows(vs)
                    "WebkitTextStroke" -> {
                        // A string value is read as a width token and a color token in any order;
                        // a bare number is taken as a px width.
                        if (vs != null) {
                            var w: Float? = null; var c: Int? = null
                            // Only the first parsable length is used, with just its px and em
                            // parts, so rem or vw parts are dropped.
                            for (tk in Css.tokens(vs)) { if (w == null) { val L = Css.parseLen(tk); if (L != null) w = L.px + L.em * fs }; if (w != null) break }
                            for (tk in Css.tokens(vs)) { c = Css.color(tk); if (c != null) break }
                            // Without a color token the stroke uses `s.color` as it stands at this
                            // point, so it depends on whether `color` was applied earlier in the
                            // loop.
                            s.strokeW = w ?: 0f; s.strokeColor = c ?: s.color   // "1px #1850dc" → width + color
                        } else { val n = v as? Number; if (n != null) s.strokeW = n.toFloat() }
                    }
                    "WebkitTextStrokeWidth" -> s.strokeW = pxOf(fs, root, v) ?: 0f
                    "WebkitTextStrokeColor" -> s.strokeColor = Css.color(vs)
                    "WebkitTextFillColor" -> s.fillColor = Css.color(vs)
                    "paintOrder" -> s.strokeFirst = vs?.trim()?.startsWith("stroke") == true
                    "textDecoration", "textDecorationLine" -> if (vs != null) {
                        // Handles both the shorthand and the line-only property with the same
                        // tokens.
                        val toks = Css.tokens(vs)
                        // The first line keyword wins; `none` clears the line, and a value with
                        // neither, e.g. only a color, keeps the inherited line.
                        s.decoLine = toks.firstOrNull { it=="underline"||it=="line-through"||it=="overline" } ?: if (toks.contains("none")) null else s.decoLine
                        // The first token that parses as a color sets `decoColor`; other tokens
                        // leave it unchanged.
                        for (t in toks) { val c = Css.color(t); if (c != null) { s.decoColor = c; break } }
                    }
                    "textDecorationColor" -> s.decoColor = Css.color(vs)
                    "textDecorationThickness" -> s.decoThickness = pxOf(fs, root, v)
                    "textUnderlineOffset" -> s.decoOffset = pxOf(fs, root, v)
                    "display" -> if (vs != null) s.display = when (vs) { "-webkit-box", "-webkit-inline-box" -> "block"; "contents" -> "contents"; else -> vs }
                    "position" -> if (vs != null) s.position = vs
                    "top" -> s.top = lenEmOf(fs, root, v); "left" -> s.left = lenEmOf(fs, root, v)
                    "right" -> s.right = lenEmOf(fs, root, v); "bottom" -> s.bottom = lenEmOf(fs, root, v)
                    "inset" -> { val parts = if (v is Number) listOf(v, v, v, v) else Css.box4(vs ?: "0")
                        // Strings go through `Css.box4` in top, right, bottom, left order; a
                        // number is repeated on all four sides.
                        s.top = lenEmOf(fs, root, parts[0]); s.right = lenEmOf(fs, root, parts[1]); s.bottom = lenEmOf(fs, root, parts[2]); s.left = lenEmOf(fs, root, parts[3]) }
                    "width" -> s.width = lenOrNone(v, { lenEmOf(fs, root, it) }); "height" -> s.height = lenOrNone(v, { lenEmOf(fs, root, it) })
                    "minWidth" -> s.minW = lenOrNone(v, { lenEmOf(fs, root, it) })  // min/max: 'auto' ⇒ unconstrained (null)
                    "maxWidth" -> s.maxW = lenOrNone(v, { lenEmOf(fs, root, it) })
                    "minHeight" -> s.minH = lenOrNone(v, { lenEmOf(fs, root, it) }); "maxHeight" -> s.maxH = lenOrNone(v, { lenEmOf(fs, root, it) })
                    "margin" -> four(v, { lenEmOf(fs, root, it) }).forEachIndexed { i,l -> s.margin[i]=l }
                    "marginTop" -> lenEmOf(fs, root, v)?.let { s.margin[0]=it }; "marginRight" -> lenEmOf(fs, root, v)?.let { s.margin[1]=it }
                    "marginBottom" -> lenEmOf(fs, root, v)?.let { s.margin[2]=it }; "marginLeft" -> lenEmOf(fs, root, v)?.let { s.margin[3]=it }
                    "marginInline" -> lenEmOf(fs, root, v)?.let { s.margin[1]=it; s.margin[3]=it }; "marginBlock" -> lenEmOf(fs, root, v)?.let { s.margin[0]=it; s.margin[2]=it }
                    "padding" -> four(v, { lenEmOf(fs, root, it) }).forEachIndexed { i,l -> s.padding[i]=l }
                    "paddingTop" -> lenEmOf(fs, root, v)?.let { s.padding[0]=it }; "paddingRight" -> lenEmOf(fs, root, v)?.let { s.padding[1]=it }
                    "paddingBottom" -> lenEmOf(fs, root, v)?.let { s.padding[2]=it }; "paddingLeft" -> lenEmOf(fs, root, v)?.let { s.padding[3]=it }
                    "paddingInline" -> lenEmOf(fs, root, v)?.let { s.padding[1]=it; s.padding[3]=it }; "paddingBlock" -> lenEmOf(fs, root, v)?.let { s.padding[0]=it; s.padding[2]=it }
                    "border" -> borderSide(s, 0..3, v, fs)
                    "borderTop" -> borderSide(s, 0..0, v, fs); "borderRight" -> borderSide(s, 1..1, v, fs)
                    "borderBottom" -> borderSide(s, 2..2, v, fs); "borderLeft" -> borderSide(s, 3..3, v, fs)
                    "borderWidth" -> four(v, { lenEmOf(fs, root, it) }).forEachIndexed { i,l -> s.borderW[i]=l.px; if (s.borderStyle[i]=="none") s.borderStyle[i]="solid" }
                    "borderTopWidth" -> s.borderW[0]=pxOf(fs, root, v)?:0f; "borderRightWidth" -> s.borderW[1]=pxOf(fs, root, v)?:0f
                    "borderBottomWidth" -> s.borderW[2]=pxOf(fs, root, v)?:0f; "borderLeftWidth" -> s.borderW[3]=pxOf(fs, root, v)?:0f
                    "borderStyle" -> if (vs!=null) for ((i,t) in Css.box4(vs).withIndex()) s.borderStyle[i]=t
                    "borderColor" -> if (vs!=null) for ((i,t) in Css.box4(vs).withIndex()) s.borderColor[i]=Css.color(t)
                    "borderTopColor" -> s.borderColor[0]=Css.color(vs); "borderRightColor" -> s.borderColor[1]=Css.color(vs)
                    "borderBottomColor" -> s.borderColor[2]=Css.color(vs); "borderLeftColor" -> s.borderColor[3]=Css.color(vs)
                    "borderRadius" -> radius(s, v, { lenEmOf(fs, root, it) })
                    "borderTopLeftRadius" -> corner(s,0,v,{ lenEmOf(fs, root, it) }); "borderTopRightRadius" -> corner(s,1,v,{ lenEmOf(fs, root, it) })
                    "borderBottomRightRadius" -> corner(s,2,v,{ lenEmOf(fs, root, it) }); "borderBottomLeftRadius" -> corner(s,3,v,{ lenEmOf(fs, root, it) })
                    "background" -> { s.bg=Css.background(vs?:v.toString()); val top=s.bg.lastOrNull(); s.bgColor=top?.color; s.bgSize=null; s.bgPosition=null; s.bgRepeat=null }
                    "backgroundColor" -> s.bgColor=Css.color(vs)
                    "backgroundImage" -> s.bg=Css.background(vs)
                    "backgroundSize" -> s.bgSize = vs ?: pxOf(fs, root, v)?.toString(); "backgroundPosition" -> s.bgPosition=vs
                    "backgroundRepeat" -> s.bgRepeat=vs
                    "WebkitBackgroundClip", "backgroundClip" -> if (vs=="text") s.bgClipText = true   // background-clip: text ⇒ paint the bg IMAGE inked through the glyphs
                    "opacity" -> s.opacity=(Css.num(v) ?: vs?.removeSuffix("%")?.toFloatOrNull()?.div(100f) ?: 1f).coerceIn(0f,1f)
                    "transform" -> s.transform=vs
                    "transformOrigin" -> s.origin=vs
                    "translate" -> s.translate = vs ?: (v as? Number)?.toString()
                    "rotate" -> s.rotate = vs ?: (v as? Number)?.toString()
                    "scale" -> s.scale = vs ?: (v as? Number)?.toString()
                    "perspective" -> s.perspective = if (vs=="none") null else pxOf(fs, root, v)
                    "perspectiveOrigin" -> s.perspectiveOrigin = vs
                    "transformStyle" -> s.preserve3d = vs=="preserve-3d"
                    "backfaceVisibility", "WebkitBackfaceVisibility" -> s.backfaceHidden = vs=="hidden"
                    "transformBox" -> s.transformBoxFill = vs=="fill-box" || vs=="border-box"   // fill/border-box → transform about the element box
                    "visibility" -> s.visible=(vs!="hidden" && vs!="collapse")
                    "zIndex" -> s.zIndex=Css.num(v)?.toInt()
                    "filter" -> s.filter=vs
                    "mixBlendMode" -> s.blend=vs
                    "clipPath", "WebkitClipPath" -> s.clipPath=vs
                    "maskImage", "WebkitMaskImage" -> s.mask=vs
                    "mask", "WebkitMask" -> s.mask=vs   // the `mask` shorthand string is kept whole
                    "maskSize", "WebkitMaskSize" -> s.maskSize=vs
                    "maskPosition", "WebkitMaskPosition" -> s.maskPosition=vs
                    "maskRepeat", "WebkitMaskRepeat" -> s.maskRepeat=vs
                    "boxShadow" -> s.boxShadow=vs
                    "boxSizing" -> s.borderBox = vs=="border-box"
                    "flexDirection" -> if (vs!=null) s.flexDir=vs
                    "flexWrap" -> s.flexWrap = vs=="wrap" || vs=="wrap-reverse"   // wrap-reverse is still wrapping
                    "flexFlow" -> if (vs!=null) for (t in Css.tokens(vs)) { if (t.startsWith("row")||t.startsWith("column")) s.flexDir=t else s.flexWrap=(t=="wrap") }
                    "justifyContent" -> if (vs!=null) s.justify=vs
                    "alignItems" -> if (vs!=null) s.alignItems=vs
                    "alignSelf" -> if (vs!=null) s.alignSelf=vs
                    "alignContent" -> if (vs!=null) s.alignContent=vs
                    "justifyItems" -> if (vs!=null) s.justifyItems=vs
                    "placeItems" -> if (vs!=null) { val t = Css.tokens(vs); s.alignItems = t[0]; s.justifyItems = if (t.size>1) t[1] else t[0] }
                    "placeContent" -> if (vs!=null) { val t = Css.tokens(vs); s.alignContent = t[0]; s.justify = if (t.size>1) t[1] else t[0] }
                    "columnGap" -> s.colGap = lenEmOf(fs, root, v) ?: Css.Len.ZERO
                    "rowGap" -> s.rowGap = lenEmOf(fs, root, v) ?: Css.Len.ZERO
                    "gap" -> { val parts = when { v is Number -> listOf(v, v); else -> { val t = Css.tokens(vs ?: "0"); if (t.size==1) listOf(t[0], t[0]) else t } }
                        // A single token is used for both gaps; with two, the first is the row gap
                        // and the second the column gap, e.g. "8px 16px" gives rowGap 8 and colGap
                        // 16. An unreadable token becomes zero.
                        s.rowGap = lenEmOf(fs, root, parts[0]) ?: Css.Len.ZERO; s.colGap = lenEmOf(fs, root, parts[1]) ?: Css.Len.ZERO }
                    "flexGrow" -> s.grow=Css.num(v) ?: 0f
                    "flexShrink" -> s.shrink=Css.num(v) ?: 1f
                    "flexBasis" -> s.basis = if (vs=="auto"||vs=="content") null else lenEmOf(fs, root, v)
                    "flex" -> flex(s, v, { lenEmOf(fs, root, it) })
                    "order" -> s.order=Css.num(v)?.toInt() ?: 0
                    "overflow", "overflowX", "overflowY" -> if (k=="overflow"||vs=="hidden"||vs=="clip") s.overflowHidden=(vs=="hidden"||vs=="clip"||vs=="auto"||vs=="scroll")
                    "textOverflow" -> s.ellipsis = vs=="ellipsis"
                    "WebkitLineClamp", "lineClamp" -> s.lineClamp = (Css.num(v)?.toInt() ?: 0)
                    "wordBreak" -> if (vs=="break-all" || vs=="break-word") s.breakAnywhere = true
                    "overflowWrap", "wordWrap" -> s.breakAnywhere = (vs == "anywhere" || vs == "break-word")   // overflow-wrap:anywhere/break-word ⇒ may break mid-word
                    "verticalAlign" -> s.verticalAlign = vs ?: pxOf(fs, root, v)?.toString() ?: "baseline"   // keyword or length/%
                    "aspectRatio" -> s.aspectRatio = when { v is Number -> v.toFloat(); vs != null -> vs.split(*charArrayOf()).map{it.trim().toFloatOrNull()}.let{ p -> if (p.size==2 && p[0]!=null && p[1]!=null && p[1]!=0f) p[0]!!/p[1]!! else p[0] }; else -> null }
                    "objectFit" -> if (vs != null) s.objectFit = vs
                    "gridTemplateColumns" -> s.gridCols=vs
                    "gridTemplateRows" -> s.gridRows=vs
                    "gridAutoRows" -> s.gridAutoRows = vs ?: pxOf(fs, root, v)?.toString()   // numbers become a px string
                    "gridColumn" -> s.gridColumn = vs ?: v.toString()
                    "gridRow" -> s.gridRow = vs ?: v.toString()
                    "fontVariantNumeric" -> s.tabular = vs?.contains("tabular")==true
                    "direction" -> if (vs != null) s.direction = vs
                }
            }
            if (s.overflowHidden) s.ellipsis
            return s
        }

        /**
         * Folds a value to a single px number, returning null when unparsable or `auto` so callers
         * can keep their previous value.
         */
        private fun pxOf(fs: Float, root: Css.RootSize, v: Any?): Float? {
            val L = Css.len(v) ?: return null; if (L.auto) return null
            // The percent part is not included, so a pure percentage yields only its px part; e.g.
            // `2em` at fs 12 plus `1rem` would give 24 + 16 = 40.
            return L.px + L.em * fs + L.rem*16f + L.vw*root.w/100f + L.vh*root.h/100f
        }
        /**
         * Keeps the percent part for layout to resolve against its container and folds the font-
         * and viewport-relative units into px.
         */
        internal fun lenEmOf(fs: Float, root: Css.RootSize, v: Any?): Css.Len? {
            val L = Css.len(v) ?: return null
            // A value with no relative units is returned as parsed, without building a new
            // `Css.Len`.
            if (L.em==0f && L.rem==0f && L.vw==0f && L.vh==0f) return L
            // E.g. `2em` at fs 10 becomes 20px; a 10vw part with a 500px wide root adds 50px.
            return Css.Len(L.px + L.em * fs + L.rem*16f + L.vw*root.w/100f + L.vh*root.h/100f, L.pct, 0f, L.auto)
        }
        /** `width`/`height`/min/max keywords a length parse can't express ('none', 'auto', 'fit-content',
         *  'max-content', 'min-content') resolve to null; anything else goes through [f]. */
        private fun lenOrNone(v: Any?, f: (Any?) -> Css.Len?): Css.Len? = when (v) {
            "none", "fit-content", "max-content", "min-content" -> null
            "auto" -> null
            else -> f(v)
        }
        /**
         * A number becomes four equal px lengths without passing through `f`; a string is expanded
         * by `Css.box4`, and each unreadable part becomes zero.
         */
        private fun four(v: Any?, f: (Any?) -> Css.Len?): List<Css.Len> =
            if (v is Number) List(4){Css.Len(v.toFloat())} else Css.box4(v.toString()).map { f(it)?:Css.Len.ZERO }
        /**
         * Sets width, style and color for each side in `sides`, using the top/right/bottom/left
         * indices.
         */
        private fun borderSide(s: CStyle, sides: IntRange, v: Any?, fs: Float) {
            // A bare number gives that px width and a solid style; the color is left unchanged.
            if (v is Number) { for (i in sides){ s.borderW[i]=v.toFloat(); s.borderStyle[i]="solid"} }
            else { val (w,st,c)=Css.border(v.toString()); for (i in sides){ s.borderW[i]=w?.let{it.px+it.em*fs}?:(if(st!=null&&st!="none")3f else 0f); s.borderStyle[i]=st?:(if(w!=null)"solid"else"none"); s.borderColor[i]=c} }
        }
        /**
         * Sets all four corners at once and, unlike `corner`, can clear `hasRadius`.
         */
        private fun radius(s: CStyle, v: Any?, f: (Any?) -> Css.Len?) {
            // A number gives circular corners of that px radius; zero marks the box as unrounded.
            if (v is Number) { for (i in 0..3){ s.radiusX[i]=Css.Len(v.toFloat()); s.radiusY[i]=Css.Len(v.toFloat()) }; s.hasRadius = v.toFloat()!=0f; return }
            val slash = v.toString().split(*charArrayOf())
            val xs = Css.box4(slash[0].trim()).map{f(it)?:Css.Len.ZERO}   // per-corner x and y radii are kept separately (elliptical arcs)
            // Without a second part the vertical radii reuse the horizontal ones, so the corners
            // are circular.
            val ys = if (slash.size>1) Css.box4(slash[1].trim()).map{f(it)?:Css.Len.ZERO} else xs
            // `hasRadius` looks only at the horizontal radii, checking their px and percent parts.
            for (i in 0..3){ s.radiusX[i]=xs[i]; s.radiusY[i]=ys[i] }; s.hasRadius = xs.any{it.px!=0f||it.pct!=0f}
        }
        /**
         * Sets one corner `i`, with 0 top-left, 1 top-right, 2 bottom-right and 3 bottom-left, as
         * chosen by the per-corner keys in `of`.
         */
        private fun corner(s: CStyle, i: Int, v: Any?, f: (Any?) -> Css.Len?) {
            // `A B` gives the corner's horizontal (A) and vertical (B) radius
            val parts = when (v) { is Number -> listOf(v.toString()); else -> Css.tokens(v.toString()) }
            // A single value is used for both radii, e.g. "10px" gives 10/10 and "10px 20px" gives
            // rx 10 and ry 20; an unreadable first token is zero.
            val rx = f(if (v is Number) v else parts[0]) ?: Css.Len.ZERO; val ry = (if (parts.size > 1) f(parts[1]) else null) ?: rx
            s.radiusX[i]=rx; s.radiusY[i]=ry
            if (rx.px!=0f||rx.pct!=0f) s.hasRadius = true  // a zero corner must never un-round the rect
        }
        /**
         * Sets grow, shrink and basis together, so a later `flexGrow`, `flexShrink` or `flexBasis`
         * key can still override one of them.
         */
        private fun flex(s: CStyle, v: Any?, f: (Any?) -> Css.Len?) {
            fun auto() { s.grow=1f; s.shrink=1f; s.basis=null }   // flex:auto ⇒ 1 1, content-sized basis
            fun none() { s.grow=0f; s.shrink=0f; s.basis=null }
            fun initial() { s.grow=0f; s.shrink=1f; s.basis=null }   // CSS initial = 0 1 auto
            // A bare number n gives grow n and shrink 1, with the same special basis value that
            // the fallback branch below uses.
            if (v is Number) { s.grow=v.toFloat(); s.shrink=1f; s.basis=Css.Len(0f, 0f, 0f, false, 0f, 0f, 0f, true); return }
            val t = v.toString().trim()
            // These keywords return early so they are never tokenized as a basis.
            when (t) { "auto"->{auto();return}; "none"->{none();return}; "initial"->{initial();return} }
            val parts = Css.tokens(t)
            // Every numeric token is collected in order, including a unitless "0".
            val nums = parts.mapNotNull { it.toFloatOrNull() }
            // The first non-numeric token is the basis; without one, a third number is a px basis.
            val basisTok = parts.firstOrNull { it.toFloatOrNull() == null }
            // Missing numbers default to 1, so "2" gives grow 2 and shrink 1, and an empty value
            // gives 1 1.
            s.grow=nums.getOrElse(0){1f}; s.shrink=nums.getOrElse(1){1f}
            s.basis = when {
                // `auto`/`content` give the content-sized null basis.
                basisTok == "auto" || basisTok == "content" -> null
                // A length token goes through `f`, e.g. "1 0 200px" gives grow 1, shrink 0 and a
                // 200px basis.
                basisTok != null -> f(basisTok)
                // Without a unit token, a third number is a px basis, e.g. "1 1 100" gives 100px.
                nums.size >= 3 -> Css.Len(nums[2])
                else -> Css.Len(0f, 0f, 0f, false, 0f, 0f, 0f, true)
            }
        }
    }

    /** A new style carrying this style's inherited text properties; box and layout fields start at their
     *  defaults. */
    fun child(): CStyle = CStyle().also { s ->
        s.color=color; s.fontStack=fontStack; s.fontSize=fontSize; s.fontWeight=fontWeight; s.italic=italic; s.lineHeight=lineHeight
        // Spacing, alignment, white-space and transform keywords are carried to the child just
        // like the font fields.
        s.letterSpacing=letterSpacing; s.wordSpacing=wordSpacing; s.textAlign=textAlign; s.whiteSpace=whiteSpace; s.textTransform=textTransform
        // Visibility, stroke, fill, tabular digits and break-anywhere are inherited as well, so a
        // hidden parent starts its children hidden.
        s.textShadows=textShadows; s.strokeW=strokeW; s.strokeColor=strokeColor; s.fillColor=fillColor; s.visible=visible; s.tabular=tabular; s.breakAnywhere=breakAnywhere; s.strokeFirst=strokeFirst
        s.decoLine=decoLine; s.decoColor=decoColor; s.decoThickness=decoThickness; s.decoOffset=decoOffset
        // Each child re-inherits from the parent's final values, so the order of the authored keys
        // within the parent has already settled them.
        s.direction=direction; s.textWrapBalance=textWrapBalance
    }
}

/** [CStyle.lenEmOf] with an unreadable value as zero, for the one-argument length functions. */
internal fun lenEm(fs: Float, root: Css.RootSize, v: Any?): Css.Len = CStyle.lenEmOf(fs, root, v) ?: Css.Len.ZERO
