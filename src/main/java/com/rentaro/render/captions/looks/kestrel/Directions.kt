package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.kit.bare
import com.rentaro.render.captions.looks.kit.plan.CheckedPlan
import com.rentaro.render.captions.looks.kit.plan.beatsIn
import com.rentaro.render.captions.looks.kit.plan.checkPlan

import java.text.Normalizer
import java.util.Collections

/**
 * The checked [plan]'s beats as directions: per span the beat's big
 * words, photo, place, bars and icon.
 */
fun fromPlan(plan: CheckedPlan, photoCount: Int): KestrelDirections {
    val beats = plan.beats.values.toList()
    // Per beat the fields are big-word count, icon, photo index, place and bar ids joined by "+",
    // separated by "."; absent fields stay empty, so 2 big words, icon "pin", no photo and bars a,
    // b give "2.pin...a+b".
    val summary = beats.joinToString(",") { b ->
        listOf(
            b.bigIds.size.toString(),
            b.icon ?: "",
            b.photo?.let { jsNumber(it.index.toDouble()) } ?: "",
            b.photo?.place ?: "",
            (b.barIds ?: emptyList<String>()).joinToString("+"),
        ).joinToString(".")
    }
    return object : KestrelDirections {
        /**
         * Beat keys, the summary and the photo count all enter the key, so plans differing in any
         * of them get different keys.
         */
        override val key = ("plan:" + plan.beats.keys.joinToString(",") + ":"
            + summary + ":" + photoCount)
        override val spots = beats.map { it.bigIds }

        /**
         * Only the first beat found for the words counts; null when no beat matches.
         */
        override fun bigFor(words: List<CleanWord>): List<String>? =
            beatsIn(plan, words.map { it.id }).firstOrNull()?.bigIds

        override fun extrasFor(words: List<CleanWord>, index: Int): ExtrasForResult {
            val beat = beatsIn(plan, words.map { it.id }).firstOrNull()
                ?: return ExtrasForResult()
            // A hash set keeps the per-bar membership test cheap.
            val own = words.map { it.id }.toHashSet()
            val photo = beat.photo
            return ExtrasForResult(
                photo = photo?.takeIf { it.index < photoCount }?.index,
                place = photo?.place,
                // bars only when every bar word lies in the span
                bar = beat.barIds?.takeIf { ids -> ids.all { it in own } },
                sign = beat.icon,
            )
        }
    }
}

/** No big words. */
val NO_BIG_WORD: List<String> = Collections.unmodifiableList(ArrayList<String>())

/** Words that name a home, in English and Hindi (native script and
 *  romanised), NFC-normalised. */
private val HOME_WORDS: Set<String> = listOf(
    "flat", "flats", "apartment", "home", "house", "villa", "room", "rooms", "bedroom", "bedrooms",
    "balcony", "balconies", "kitchen", "hall", "living", "view", "views", "terrace", "garden", "pool",
    "lobby", "bathroom", "interiors", "gym", "amenities", "parking", "society", "tower", "layout", "floor",
    "\u092b\u094d\u0932\u0948\u091f", "\u0918\u0930", "\u0915\u092e\u0930\u093e", "\u0915\u092e\u0930\u0947",
    "\u092c\u093e\u0932\u0915\u0928\u0940", "\u0930\u0938\u094b\u0908", "\u0915\u093f\u091a\u0928",
    "\u092e\u0915\u093e\u0928", "ghar", "kamra", "kamre", "makaan", "makan",
).map { Normalizer.normalize(it, Normalizer.Form.NFC) }.toHashSet()

/** Directions from the words alone: no spots, no big words, and the home
 *  flag when there are photos and a word names a home. */
fun wordsAlone(photoCount: Int): KestrelDirections = object : KestrelDirections {
    override val key = "alone:$photoCount"
    override val spots = emptyList<List<String>>()

    override fun extrasFor(words: List<CleanWord>, index: Int): ExtrasForResult {
        // Without photos the home flag is never set, even when a home word appears.
        if (photoCount == 0) return ExtrasForResult()
        if (words.any { HOME_WORDS.contains(bare(it.text)) }) return ExtrasForResult(photoAuto = true)
        return ExtrasForResult()
    }

    // Words alone never pick big words.
    override fun bigFor(words: List<CleanWord>): List<String>? = null
}

/** The plan's directions when the input's plan passes the check, else the words alone. */
fun directionsFor(input: DrawInput): KestrelDirections {
    // A null photo list counts as zero photos.
    val photoCount = input.photos?.size ?: 0
    val plan = input.plan
    if (plan != null) {
        try {
            // A plan that fails the check (null) or throws falls back to the words alone.
            val checked = checkPlan(plan, input.words, photoCount)
            if (checked != null) return fromPlan(checked, photoCount)
        } catch (x: Exception) { /* a bad plan falls back to the words alone */ }
    }
    return wordsAlone(photoCount)
}
