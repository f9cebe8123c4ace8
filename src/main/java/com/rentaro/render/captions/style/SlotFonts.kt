package com.rentaro.render.captions.style

import android.graphics.Typeface
import com.rentaro.render.captions.engine.FaceFile
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.MoreFonts
import kotlin.math.pow

object SlotFonts {

    /**
     * [value] is the stored picker token and the lookup key in [choice]. Lookups match it exactly
     * and take the first hit, so it must be unique across [CHOICES].
     */
    class Choice(
        val label: String,
        /** font-family CSS value; "" = use the template's default font. */
        val value: String,
        /** Engine family this choice resolves to (null = template default or
         *  a Google-Font choice resolved through [google]). */
        internal val family: Family?,
        /** Google-Font family name resolved through `UserFonts`;
         *  [googleWeight] is the weight asked for. */
        val google: String? = null,
        val googleWeight: Int = 400,
    )

    /** The captions font picker, as (label, CSS value, engine family). */
    val CHOICES: List<Choice> = listOf(
        Choice("Template default", "", null),
        Choice("Montserrat", "'Montserrat', system-ui, sans-serif", Fonts.MONTSERRAT),
        Choice("Inter", "'Inter', sans-serif", Fonts.INTER),
        Choice("Poppins", "'Poppins', sans-serif", fam("'Poppins', sans-serif",
            FaceFile("fonts/Poppins-Medium.ttf", 500))),
        Choice("Open Sans", "'Open Sans', sans-serif", Fonts.OPEN_SANS),
        Choice("Mona Sans", "'MonaSans', sans-serif", null, google = "Mona Sans", googleWeight = 800),
        Choice("Instrument Sans", "'InstrumentSans', sans-serif", Fonts.INSTRUMENT_SANS),
        Choice("Anton", "'Anton', sans-serif", Fonts.ANTON),
        Choice("Montserrat Black", "\"TheBoldFont\", \"Anton\", sans-serif", Fonts.THE_BOLD_FONT),
        Choice("Rubik Black", "'RubikBlack', sans-serif", MoreFonts.RUBIK_BLACK),
        Choice("Clash Display", "'ClashDisplay', sans-serif", fam("'ClashDisplay', sans-serif",
            FaceFile("fonts/clash_display_bold.ttf", 700))),
        Choice("Archivo Black", "'DrukWide', sans-serif", fam("'DrukWide', sans-serif",
            FaceFile("fonts/ArchivoBlack-Latin.ttf", 400))),
        Choice("Montserrat Bold", "'Futura', sans-serif", fam("'Futura', sans-serif",
            FaceFile("fonts/Montserrat-Bold.ttf", 700))),
        Choice("Luckiest Guy", "'LuckiestGuy', cursive", fam("'LuckiestGuy', cursive",
            FaceFile("fonts/LuckiestGuy-Regular.ttf", 400))),
        Choice("Komika Axis", "'KomikaAxis', sans-serif", fam("'KomikaAxis', sans-serif",
            FaceFile("fonts/KomikaAxis.ttf", 400))),
        // Cursive / serif-italic faces.
        Choice("Playfair (serif italic)", "\"Playfair Display\", \"InstrumentSerifItalic\", \"Georgia\", serif", Fonts.PLAYFAIR),
        Choice("Instrument Serif (italic)", "\"InstrumentSerifItalic\", \"Playfair Display\", \"Georgia\", serif", Fonts.INSTRUMENT_SERIF_ITALIC),
        Choice("Lobster Two (italic)", "'LobsterTwoItalic', cursive", fam("'LobsterTwoItalic', cursive",
            FaceFile("fonts/LobsterTwo-Italic.ttf", 400, italic = true))),
        // Brush / hand / script / pixel faces.
        Choice("Kaushan (brush script)", "\"KaushanScript\",\"Caveat\",\"Segoe Script\",\"Brush Script MT\",cursive", fam("\"KaushanScript\",\"Caveat\",\"Segoe Script\",\"Brush Script MT\",cursive",
            FaceFile("fonts/KaushanScript-Regular.ttf", 400))),
        Choice("Caveat (handwriting)", "\"Caveat\",\"Segoe Print\",\"Comic Sans MS\",cursive", Fonts.CAVEAT),
        Choice("Great Vibes (roundhand)", "\"GreatVibes\",\"Snell Roundhand\",\"Script MT Bold\",\"Palace Script MT\",cursive", Fonts.GREAT_VIBES),
        Choice("Times New Roman", "'TimesNewRomanBold', serif", Fonts.TINOS_BOLD),
        Choice("Pixel", "'VPPixel', monospace", fam("'VPPixel', monospace",
            FaceFile("fonts/PressStart2P-Latin.ttf", 400))),
    )

    /** In-animation picker, as (label, stored token). */
    val IN_ANIMATION_CHOICES = listOf(
        "Signature (default)" to "default",
        "No animation" to "none",
        "Slide up" to "up",
        "Slide down" to "down",
        "Slide left" to "left",
        "Slide right" to "right",
    )
    /**
     * Stored tokens are read by [levelMul]: off 0, low 0.55, normal 1 (the else branch), high 1.7.
     */
    val LEVEL_CHOICES = listOf(
        "Off" to "off",
        "Subtle" to "low",
        "Normal" to "normal",
        "Strong" to "high",
    )
    /**
     * Uses the same stored tokens as [LEVEL_CHOICES]; only the labels differ.
     */
    val BOIL_CHOICES = listOf(
        "Off (static)" to "off",
        "Subtle" to "low",
        "Normal" to "normal",
        "Heavy" to "high",
    )

    /** Duration of the in-animation slide, in seconds. */
    const val IN_ANIM_DURATION_S = 0.26f

    /** Builds an engine family from the given bundled faces. */
    private fun fam(css: String, vararg f: FaceFile): Family = Family(css, *f)

    /** Resolve a picker token to its choice (null for the template default). */
    fun choice(value: String?): Choice? =
        if (value.isNullOrEmpty()) null else CHOICES.firstOrNull { it.value == value }

    /** Resolve a picker token to its engine family, if it maps to one.
     *  Google-Font choices resolve through [UserFonts]; unknown or
     *  undownloaded names give null. */
    internal fun family(value: String?): Family? {
        // Null or empty (template default) and tokens not in [CHOICES] all give null.
        val c = choice(value) ?: return null
        // A bundled family wins even if a Google name is also set.
        c.family?.let { return it }
        // Stays null until [UserFonts] can resolve the name, so a Google choice falls back until
        // then.
        c.google?.let { return UserFonts.family(it) }
        return null
    }

    /**
     * Preview Typeface for a picker choice, taken from the shared engine cache
     * ([com.rentaro.render.captions.engine.FontBook]). Null = template default,
     * unresolvable family, or a failed load.
     */
    fun previewTypeface(c: Choice): android.graphics.Typeface? = try {
        // Same resolution order as [family], but works from the Choice itself with no token
        // lookup.
        val family = c.family ?: c.google?.let { UserFonts.family(it) } ?: return null
        // Bundled families preview at 700 whatever their faces. Google choices use their requested
        // weight, e.g. Mona Sans at 800.
        FontBook.font(
            family,
            if (c.family != null) 700 else c.googleWeight,
            italic(c.value),
        ).typeface
    } catch (t: Throwable) {
        // Any Throwable, Errors included, gives null so the picker falls back to a default face.
        null
    }

    /** The engine typeface plus face-identity key for a picker choice at
     *  [weight], from [com.rentaro.render.captions.engine.FontBook]. Null =
     *  template default or unresolvable. */
    fun engineFace(value: String, weight: Int): Pair<Typeface, String>? {
        val family = family(value) ?: return null
        val italic = italic(value)
        val font = FontBook.font(family, weight, italic)
        // The key is built from the same family, weight and italic flag as the typeface, so the
        // two always describe one face.
        return font.typeface to FontBook.faceFor(family, weight, italic)
    }

    /** Oblique only for the italic fonts. */
    fun italic(value: String?): Boolean =
        value != null && (value.contains("Italic") || value.contains("Playfair"))

    /** Stored level → engine multiplier (off 0 / low .55 / high 1.7 /
     *  anything else 1). */
    fun levelMul(v: String?): Float = when (v) {
        "off" -> 0f
        "low" -> 0.55f
        "high" -> 1.7f
        else -> 1f
    }

    /** Pose (dx, dy, opacity) for in-animation [anim] at [elapsedS] seconds:
     *  the offset starts at [mag] and settles with a cubic ease-out over
     *  [IN_ANIM_DURATION_S]; opacity fades in over the first 60 % of it. */
    fun inAnimPose(anim: String, elapsedS: Float, mag: Float): Triple<Float, Float, Float> {
        if (elapsedS < 0f) {
            // Checked before "none", so every animation is invisible before its start.
            return Triple(0f, 0f, 0f) // not started yet
        }
        // Shown in place and fully opaque from the start, with no fade.
        if (anim == "none") {
            return Triple(0f, 0f, 1f)
        }
        // Clamped so the offset is exactly 0 once [IN_ANIM_DURATION_S] has passed.
        val t = (elapsedS / IN_ANIM_DURATION_S).coerceIn(0f, 1f)
        // Simplifies to (1-t)^3. At 0.13 s, t=0.5 gives 0.125, so 12.5 % of [mag] is left.
        val remaining = 1f - (1f - (1f - t).toDouble().pow(3.0).toFloat())
        val offset = remaining * mag
        // Uses raw elapsed time, so opacity is full at 0.156 s. At 0.13 s it is about 0.83.
        val opacity = (elapsedS / (IN_ANIM_DURATION_S * 0.6f)).coerceIn(0f, 1f)
        // "left" and "up" start at +mag, "right" and "down" at -mag. "default" and any other token
        // get no offset and only fade in.
        val dx = when (anim) { "left" -> offset; "right" -> -offset; else -> 0f }
        val dy = when (anim) { "up" -> offset; "down" -> -offset; else -> 0f }
        return Triple(dx, dy, opacity)
    }
}
