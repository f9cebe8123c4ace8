/*
 * Defines a read-only makeup catalogue and pure helpers that turn a user's choice into drawable
 * layers. Category ids key the item lists in ITEMS, and each entry of LOOKS bundles several
 * (category, item, multiplier) triples under one id. withPick builds a new Makeup from the
 * previous one, and pickedIn reads the active choice back. layers flattens a Makeup into Layer
 * entries that carry an intensity fraction, and on, of and engaged build on it to say which Makeup
 * a face uses and whether any is active. The helpers read only these read-only lists and their
 * arguments, so they can be called in any order.
 */
package com.rentaro.core.ai

import com.rentaro.core.model.Beauty
import com.rentaro.core.model.Makeup
import com.rentaro.core.model.MakeupPick
import kotlin.math.roundToInt

/**
 * MakeupData · catalogo del trucco: categorie, item calibrati per categoria e look preimpostati.
 * Un look è mutuamente esclusivo con gli slot delle singole categorie; ogni scelta porta un'intensità 0-100.
 */
object MakeupData {
    /**
     * Category id for looks. It appears in CATEGORIES and is handled as a special case by items,
     * withPick and pickedIn, but it is not a key of ITEMS, so layers ignores it when it shows up
     * among slot parts.
     */
    const val LOOK = "look"
    /**
     * Slot category ids, matching the keys of ITEMS and excluding LOOK.
     */
    val PARTS: List<String> = listOf("lashes", "shadow", "liner", "brow", "lip", "blush", "contour", "highlight", "iris", "freckles")

    class Category(val id: String, val label: String)

    /**
     * Lists LOOK first, then the slot categories in the same order as PARTS. Each id must match a
     * key of ITEMS (or be LOOK), or items returns an empty list for it.
     */
    val CATEGORIES: List<Category> = listOf(
        Category(LOOK, "Looks"),
        Category("lashes", "Eyelashes"), Category("shadow", "Eye shadow"), Category("liner", "Eyeliner"),
        Category("brow", "Eyebrow"), Category("lip", "Lipstick"), Category("blush", "Blush"),
        Category("contour", "Contour"), Category("highlight", "Highlights"), Category("iris", "Eye Color"),
        Category("freckles", "Freckles"),
    )

    /**
     * Base of every catalogue entry. def is the default intensity (0..100) that withPick stores
     * when no value is given. color is a "#rrggbb" string, or null for items with no single colour
     * and for the look entries made by items.
     */
    open class Item(val id: String, val name: String, val def: Int, val color: String? = null)

    /**
     * One drawable entry produced by layers: category id, item id and a, the intensity as a
     * fraction (a pick of 80 gives 0.8). Entries returned by layers always have a above 0.
     */
    class Layer(val part: String, val id: String, val a: Double)

    // Item calibrati per categoria.
    class Lash(id: String, name: String, def: Int, val n: Int, val len: Double, val outer: Double, val curl: Double, val lower: Double, val clump: Boolean = false) : Item(id, name, def)
    class Shadow(id: String, name: String, def: Int, color: String, val deep: String, val height: Double, val shimmer: Double = 0.0) : Item(id, name, def, color)
    class Liner(id: String, name: String, def: Int, val thick: Double, val wing: Double, val angle: Double, val lower: Boolean = false) : Item(id, name, def)
    class Brow(id: String, name: String, def: Int, color: String, val arch: Double, val peak: Double, val thick: Double, val tail: Double, val hair: Double, val sharp: Boolean = false) : Item(id, name, def, color)
    class Lip(id: String, name: String, def: Int, color: String, val mul: Boolean, val gloss: Double) : Item(id, name, def, color)
    class Blush(id: String, name: String, def: Int, color: String, val shape: String) : Item(id, name, def, color)
    class Contour(id: String, name: String, def: Int, val cheek: Double, val jaw: Double, val nose: Double, val temple: Double, val light: Double) : Item(id, name, def)
    class Highlight(id: String, name: String, def: Int, val bridge: Double, val cheek: Double, val bow: Double, val chin: Double, val brow: Double, val under: Double) : Item(id, name, def)
    class Iris(id: String, name: String, def: Int, color: String, val rim: String) : Item(id, name, def, color)
    class Freckle(id: String, name: String, def: Int, val count: Int, val size: Double, val spread: Double, color: String, val seed: Int) : Item(id, name, def, color)

    /**
     * Each list is searched by id within its own category only. Ids must be unique inside a list
     * because find returns the first match, but they may repeat across lists: celebrity is a lash,
     * a contour and a highlight.
     */
    val LASHES: List<Lash> = listOf(
        Lash("latina", "Latina", 80, 34, 0.26, 0.6, 0.5, 0.08),
        Lash("cat_eye", "Cat Eye", 80, 30, 0.2, 1.0, 0.4, 0.0),
        Lash("kpop", "K-pop", 80, 28, 0.17, 0.1, 0.6, 0.07),
        Lash("little_devil", "Little Devil", 80, 16, 0.3, 0.3, 0.3, 0.1, clump = true),
        Lash("celebrity", "Internet Celebrity Style", 80, 40, 0.28, 0.5, 0.5, 0.09),
        Lash("nature", "Nature", 80, 22, 0.15, 0.2, 0.5, 0.0),
        Lash("smart", "Smart", 80, 26, 0.2, 0.35, 0.45, 0.05),
    )
    val SHADOWS: List<Shadow> = listOf(
        Shadow("killer_smoke", "Killer Smoke", 80, "#5a5055", "#221b1e", 0.9),
        Shadow("california_sunset", "California Sunset", 80, "#e08a55", "#a8452a", 0.7, 0.25),
        Shadow("innocent", "Innocent", 80, "#eeb2aa", "#c98078", 0.55, 0.2),
        Shadow("nude", "Nude makeup", 80, "#c9a28c", "#94654f", 0.6),
        Shadow("mystic", "mystic", 80, "#8c6bb0", "#4b2f6b", 0.7, 0.2),
    )
    val LINERS: List<Liner> = listOf(
        Liner("cat_eye", "Cat Eye", 80, 0.06, 0.42, 24.0), Liner("posh", "Posh", 80, 0.05, 0.26, 16.0),
        Liner("flick", "Flick", 80, 0.045, 0.17, 28.0), Liner("double_winged", "Double Winged", 80, 0.05, 0.3, 18.0, lower = true),
        Liner("thin_line", "Thin Line", 80, 0.026, 0.0, 0.0), Liner("knight", "Knight", 80, 0.085, 0.34, 12.0),
    )
    val BROWS: List<Brow> = listOf(
        Brow("soft_angled", "Soft Angled", 80, "#4a3428", 0.35, 0.66, 1.0, 1.05, 0.4),
        Brow("hard_angled", "Hard Angled", 80, "#3c2a21", 0.55, 0.68, 1.0, 1.08, 0.25, sharp = true),
        Brow("natural_2", "Natural 2", 80, "#56402f", 0.15, 0.6, 1.05, 1.0, 0.6),
        Brow("fluffy", "Fluffy", 80, "#5a4332", 0.1, 0.6, 1.15, 1.0, 1.0),
        Brow("traditional", "Traditional Chinese", 80, "#3f2d25", 0.3, 0.55, 0.7, 1.15, 0.2),
        Brow("natural_1", "Natural 1", 80, "#4e3a2c", 0.2, 0.62, 1.1, 1.0, 0.5),
    )
    /**
     * Some colours are hex literals and others are built by rgb from 0..1 components. Both end up
     * as the same "#rrggbb" string form.
     */
    val LIPS: List<Lip> = listOf(
        Lip("grapefruit", "Grapefruit", 80, "#ef6a5b", false, 0.35), Lip("pumpkin", "Pumpkin", 90, "#d4622a", false, 0.2),
        Lip("rudy", "Rudy", 80, rgb(0.693, 0.043, 0.035), true, 0.0), Lip("mouth_black", "Mouth Black", 80, rgb(0.086, 0.082, 0.082), true, 0.0),
        Lip("medusa", "Medusa", 90, "#2f5d50", false, 0.3), Lip("rouge", "Rouge", 80, rgb(0.808, 0.38, 0.494), true, 0.0),
        Lip("witch", "Witch", 90, "#4b1d48", false, 0.25), Lip("ice_americano", "Ice Extract Americano", 80, rgb(0.518, 0.294, 0.247), true, 0.0),
        Lip("klein", "Klein", 90, "#1f3fae", false, 0.3), Lip("desire", "Desire", 90, "#a8102c", false, 0.4),
        Lip("natural_nude", "Natural Nude", 80, rgb(0.902, 0.702, 0.702), true, 0.0), Lip("spirit", "Spirit", 80, rgb(0.906, 0.635, 0.471), true, 0.0),
    )
    val BLUSHES: List<Blush> = listOf(
        Blush("silk", "Silk", 80, "#e79a9a", "apple"), Blush("initial_beauty", "Initial Beauty", 80, "#f0a39a", "lift"),
        Blush("candy_pink", "Candy Pink", 80, "#ff8db5", "apple"), Blush("fluorescence_pink", "Fluorescence Pink", 80, "#ff5fa8", "wide"),
        Blush("bright_orange", "Bright Orange", 80, "#ff9152", "lift"), Blush("baby_pink", "Baby Pink", 80, "#f6b1c6", "apple"),
        Blush("hot_red", "Hot Red", 80, "#e5404c", "nose"), Blush("pink_peach", "Pink Peach", 80, "#f6a28c", "wide"),
    )
    val CONTOURS: List<Contour> = listOf(
        Contour("celebrity", "Internet Celebrity Style", 80, 0.9, 0.7, 0.7, 0.4, 0.6),
        Contour("nature", "Nature", 80, 0.6, 0.4, 0.3, 0.3, 0.3),
        Contour("apple_skin", "Apple Skin", 80, 0.5, 0.6, 0.2, 0.5, 0.5),
        Contour("intense_eyes", "Intense Eyes", 80, 0.4, 0.3, 0.9, 0.6, 0.3),
        Contour("exquisite", "Exquisite", 80, 0.75, 0.5, 0.5, 0.3, 0.45),
        Contour("stereo_nose", "Stereoscopic Nose", 80, 0.2, 0.1, 1.0, 0.1, 0.7),
        Contour("full", "Full", 80, 1.0, 0.9, 0.8, 0.7, 0.7),
    )
    val HIGHLIGHTS: List<Highlight> = listOf(
        Highlight("high_bridge", "High Bridge of Nose", 60, 1.0, 0.2, 0.2, 0.2, 0.3, 0.0),
        Highlight("plump", "Plump", 60, 0.4, 0.9, 0.6, 0.5, 0.0, 0.3),
        Highlight("celebrity", "Internet Celebrity Style", 60, 0.8, 0.8, 0.5, 0.5, 0.4, 0.4),
        Highlight("vintage", "Vintage", 60, 0.5, 0.6, 0.3, 0.2, 0.6, 0.0),
        Highlight("moisturizing", "Moisturizing", 60, 0.6, 0.7, 0.4, 0.4, 0.2, 0.5),
        Highlight("stereoscopic", "Stereoscopic", 60, 0.9, 0.5, 0.3, 0.6, 0.5, 0.2),
    )
    val IRISES: List<Iris> = listOf(
        Iris("translucent", "Translucent Radiance", 60, "#9db8c9", "#3d4f5a"),
        Iris("angel", "Angel", 60, "#a7cbe9", "#3a5470"),
        Iris("kiwi", "Kiwi", 60, "#8bb84f", "#3a5220"),
        Iris("light_black", "Light Black", 60, "#3a3230", "#141110"),
        Iris("yumeko", "Yumeko", 60, "#c22c40", "#4a0d16"),
        Iris("natural_light", "Naturally Light-Toned", 60, "#a77f55", "#4a3320"),
    )
    val FRECKLES: List<Freckle> = listOf(
        Freckle("holiday", "Holiday", 50, 70, 0.008, 0.7, "#8a5a3c", 11),
        Freckle("sunburn", "Sunburn", 50, 90, 0.007, 0.45, "#9a4a36", 23),
        Freckle("mystic", "mystic", 60, 55, 0.009, 0.85, "#6e4a3a", 37),
        Freckle("vintage", "Vintage", 50, 45, 0.01, 0.6, "#7a5038", 41),
        Freckle("surnatural", "Surnatural Freckles", 40, 120, 0.006, 1.0, "#7f553e", 53),
        Freckle("angel", "Angel", 50, 35, 0.007, 0.5, "#9a6a4c", 67),
    )
    /**
     * Maps a slot category id to its item list. withPick looks items up only through this map, and
     * layers drops slot keys that are absent from it.
     */
    val ITEMS: Map<String, List<Item>> = mapOf(
        "lashes" to LASHES, "shadow" to SHADOWS, "liner" to LINERS,
        "brow" to BROWS, "lip" to LIPS, "blush" to BLUSHES,
        "contour" to CONTOURS, "highlight" to HIGHLIGHTS, "iris" to IRISES, "freckles" to FRECKLES,
    )

    // ── I 32 LOOK: (categoria, item, moltiplicatore d'intensità) ──
    class Look(val id: String, val name: String, val def: Int, val parts: List<Triple<String, String, Double>>)
    /**
     * Keeps the triples in the order written, and that order becomes the order of the layers
     * produced for the look.
     */
    private fun look(id: String, name: String, def: Int, vararg p: Triple<String, String, Double>) = Look(id, name, def, p.toList())
    /**
     * Flattens an "item" to multiplier pair into a (category, item, multiplier) triple, so entries
     * read as at("lashes", "kpop" to 0.7).
     */
    private fun at(part: String, v: Pair<String, Double>) = Triple(part, v.first, v.second)
    /**
     * Item ids in the triples must name entries of the matching ITEMS list. Nothing here checks
     * them, and layers passes them on as given. Multipliers stay within 0..1, so a look never
     * exceeds its own intensity.
     */
    val LOOKS: List<Look> = listOf(
        look("angel", "Angel Makeup", 80, at("lashes", "kpop" to 0.7), at("shadow", "innocent" to 0.6), at("lip", "rouge" to 0.6), at("blush", "baby_pink" to 0.6), at("highlight", "moisturizing" to 0.6), at("iris", "angel" to 0.5)),
        look("mystic", "mystic", 80, at("shadow", "mystic" to 0.8), at("liner", "thin_line" to 0.7), at("lashes", "smart" to 0.7), at("lip", "witch" to 0.5), at("iris", "translucent" to 0.5), at("freckles", "mystic" to 0.5)),
        look("barbie", "Barbie", 80, at("lip", "rouge" to 0.9), at("blush", "candy_pink" to 0.8), at("shadow", "innocent" to 0.7), at("lashes", "celebrity" to 0.8), at("highlight", "plump" to 0.5)),
        look("free_freckles", "Free Freckles", 80, at("freckles", "holiday" to 0.8), at("blush", "pink_peach" to 0.5), at("lip", "natural_nude" to 0.6), at("brow", "fluffy" to 0.5)),
        look("celebrity", "Internet Celebrity Style", 80, at("lashes", "celebrity" to 0.8), at("liner", "flick" to 0.7), at("shadow", "nude" to 0.6), at("lip", "grapefruit" to 0.7), at("contour", "celebrity" to 0.6), at("highlight", "celebrity" to 0.6), at("brow", "soft_angled" to 0.6)),
        look("blossom_blush", "Blossom Blush", 80, at("blush", "fluorescence_pink" to 0.8), at("lip", "rouge" to 0.6), at("shadow", "innocent" to 0.5), at("highlight", "plump" to 0.5)),
        look("clean_girl", "Clean Girl", 70, at("brow", "fluffy" to 0.6), at("lip", "natural_nude" to 0.6), at("blush", "pink_peach" to 0.5), at("highlight", "moisturizing" to 0.7), at("lashes", "nature" to 0.5)),
        look("sweet_idol", "Sweet Idol", 80, at("lashes", "kpop" to 0.8), at("lip", "grapefruit" to 0.7), at("blush", "baby_pink" to 0.7), at("shadow", "innocent" to 0.6), at("iris", "angel" to 0.4)),
        look("wishful", "Wishful", 80, at("shadow", "innocent" to 0.7), at("lip", "rouge" to 0.6), at("blush", "silk" to 0.6), at("lashes", "smart" to 0.6), at("highlight", "vintage" to 0.5)),
        look("dollish_chic", "Dollish Chic", 80, at("lashes", "latina" to 0.9), at("lip", "rouge" to 0.7), at("blush", "candy_pink" to 0.7), at("iris", "translucent" to 0.5), at("liner", "thin_line" to 0.5)),
        look("latte", "Latte", 80, at("shadow", "nude" to 0.8), at("lip", "ice_americano" to 0.7), at("blush", "bright_orange" to 0.4), at("contour", "nature" to 0.5), at("brow", "natural_1" to 0.6)),
        look("peppermint", "Peppermint", 80, at("shadow", "innocent" to 0.4), at("lip", "natural_nude" to 0.5), at("iris", "kiwi" to 0.6), at("highlight", "moisturizing" to 0.6), at("blush", "baby_pink" to 0.4)),
        look("tim_burton", "Tim Burton", 80, at("shadow", "killer_smoke" to 1.0), at("liner", "knight" to 0.8), at("lip", "mouth_black" to 0.8), at("contour", "full" to 0.7), at("lashes", "little_devil" to 0.8), at("brow", "hard_angled" to 0.6)),
        look("sunkissed", "Sunkissed", 80, at("blush", "hot_red" to 0.6), at("freckles", "sunburn" to 0.6), at("highlight", "vintage" to 0.6), at("lip", "spirit" to 0.6), at("shadow", "california_sunset" to 0.4)),
        look("honey_doll", "Honey Doll", 80, at("shadow", "california_sunset" to 0.6), at("lip", "spirit" to 0.7), at("blush", "bright_orange" to 0.6), at("lashes", "latina" to 0.7), at("highlight", "plump" to 0.6)),
        look("california_sunset", "California Sunset", 80, at("shadow", "california_sunset" to 0.9), at("liner", "flick" to 0.6), at("lip", "pumpkin" to 0.6), at("blush", "bright_orange" to 0.6), at("contour", "nature" to 0.5)),
        look("great_romance", "Great Romance", 80, at("lip", "desire" to 0.7), at("shadow", "mystic" to 0.5), at("blush", "silk" to 0.6), at("liner", "posh" to 0.6), at("lashes", "celebrity" to 0.6)),
        look("killer_smoke", "Killer Smoke", 80, at("shadow", "killer_smoke" to 0.9), at("liner", "cat_eye" to 0.8), at("lashes", "cat_eye" to 0.8), at("lip", "ice_americano" to 0.6), at("contour", "intense_eyes" to 0.6)),
        look("watercolor_chic", "Watercolor Chic", 80, at("shadow", "innocent" to 0.6), at("blush", "fluorescence_pink" to 0.5), at("lip", "grapefruit" to 0.5), at("highlight", "moisturizing" to 0.6), at("iris", "translucent" to 0.3)),
        look("rainwashed_summer", "Rainwashed Summer", 80, at("lip", "natural_nude" to 0.5), at("blush", "baby_pink" to 0.5), at("highlight", "moisturizing" to 0.7), at("brow", "natural_2" to 0.5), at("iris", "translucent" to 0.4)),
        look("surnatural_freckles", "Surnatural Freckles", 80, at("freckles", "surnatural" to 0.8), at("blush", "pink_peach" to 0.4), at("lip", "spirit" to 0.5)),
        look("summer_break", "Summer Break", 80, at("freckles", "holiday" to 0.5), at("blush", "hot_red" to 0.5), at("lip", "pumpkin" to 0.6), at("highlight", "vintage" to 0.5), at("shadow", "california_sunset" to 0.4)),
        look("old_money", "Old Money", 80, at("brow", "natural_1" to 0.6), at("liner", "thin_line" to 0.6), at("lip", "rudy" to 0.6), at("contour", "exquisite" to 0.5), at("highlight", "high_bridge" to 0.5), at("shadow", "nude" to 0.5)),
        look("dear_bunny", "Dear Bunny", 80, at("blush", "candy_pink" to 0.7), at("lip", "rouge" to 0.6), at("lashes", "kpop" to 0.7), at("shadow", "innocent" to 0.5), at("freckles", "angel" to 0.3)),
        look("boyfriend", "Boyfriend", 80, at("brow", "natural_2" to 0.6), at("contour", "nature" to 0.5), at("lip", "natural_nude" to 0.4), at("highlight", "high_bridge" to 0.4)),
        look("cherry_cola", "Cherry Cola", 80, at("lip", "desire" to 0.8), at("shadow", "mystic" to 0.5), at("liner", "flick" to 0.6), at("blush", "hot_red" to 0.4), at("lashes", "smart" to 0.6)),
        look("sugar_plum", "Sugar Plum Fairy", 80, at("shadow", "mystic" to 0.6), at("lip", "witch" to 0.5), at("blush", "fluorescence_pink" to 0.5), at("highlight", "plump" to 0.6), at("iris", "angel" to 0.4), at("lashes", "latina" to 0.6)),
        look("hot_girl", "Hot Girl", 80, at("liner", "cat_eye" to 0.9), at("lashes", "celebrity" to 0.9), at("lip", "rudy" to 0.8), at("contour", "celebrity" to 0.7), at("highlight", "stereoscopic" to 0.6), at("brow", "hard_angled" to 0.6)),
        look("soft_glam", "Soft Glam", 80, at("shadow", "nude" to 0.7), at("lashes", "latina" to 0.7), at("liner", "posh" to 0.5), at("lip", "natural_nude" to 0.7), at("blush", "silk" to 0.5), at("highlight", "moisturizing" to 0.6), at("contour", "exquisite" to 0.5)),
        look("natural", "Natural", 80, at("brow", "natural_1" to 0.5), at("lip", "natural_nude" to 0.5), at("blush", "pink_peach" to 0.4), at("lashes", "nature" to 0.5)),
        look("coquette", "Coquette", 80, at("blush", "baby_pink" to 0.8), at("lip", "rouge" to 0.7), at("lashes", "kpop" to 0.7), at("shadow", "innocent" to 0.5), at("highlight", "plump" to 0.5)),
        look("after_school", "After School", 80, at("lip", "grapefruit" to 0.5), at("blush", "baby_pink" to 0.5), at("lashes", "nature" to 0.5), at("brow", "natural_2" to 0.4), at("freckles", "angel" to 0.3)),
    )

    /** Item di una categoria (PURO); per `look` i look stessi come item. */
    fun items(cat: String): List<Item> = if (cat == LOOK) LOOKS.map { Item(it.id, it.name, it.def) } else (ITEMS[cat] ?: emptyList())

    /**
     * Scelta (PURO). `id` null = svuota. Il look è mutuamente esclusivo con gli slot;
     * slot = assegna item+intensità oppure rimuove la voce. Nessuna voce rimasta → null.
     */
    fun withPick(m: Makeup?, cat: String, id: String?, v: Float? = null): Makeup? {
        // Choosing a look replaces everything. The result carries only the look, so any slot picks
        // in m are dropped. A null or unknown look id returns null, which clears the whole makeup,
        // not just the look.
        if (cat == LOOK) {
            return if (id != null) LOOKS.find { it.id == id }?.let {
                // The intensity falls back to the look's def, is clamped to 0..100 and is rounded
                // to a whole number. For example, v = 137.2 gives 100, v = 42.6 gives 43, and v =
                // null on "angel" gives 80.
                Makeup(look = MakeupPick(it.id, (v ?: it.def.toFloat()).coerceIn(0f, 100f).roundToInt().toFloat()))
            } else null
        }
        // Slot edits start from an empty map when a look is active. So picking any slot ends the
        // look and leaves only that slot.
        val parts = if (m?.look != null) emptyMap() else (m?.parts ?: emptyMap())
        val next = parts.toMutableMap()
        // The search stays inside ITEMS[cat] because ids repeat across categories (cat_eye is both
        // a lash and a liner). An unknown category or id leaves item null, which turns the call
        // into a removal of that slot.
        val item = id?.let { i -> ITEMS[cat]?.find { it.id == i } }
        // Uses the same clamp and rounding as for looks. For example, cat "lip", id "pumpkin" and
        // v null store 90, the item's def, as a Float.
        if (item != null) next[cat] = MakeupPick(item.id, (v ?: item.def.toFloat()).coerceIn(0f, 100f).roundToInt().toFloat())
        else next.remove(cat)
        // Removing the last slot yields null rather than an empty Makeup, so callers can treat
        // null as "no makeup" everywhere.
        return if (next.isEmpty()) null else Makeup(parts = next)
    }

    /** Pick attivo di una categoria (PURO) — il look per `look`; lo slot solo se nessun look è attivo. */
    fun pickedIn(m: Makeup?, cat: String): MakeupPick? =
        if (cat == LOOK) m?.look else if (m?.look != null) null else m?.parts?.get(cat)

    /** Layer (PURO) — slot: v/100; look: (v/100)·moltiplicatore; solo categorie note e intensità > 0. */
    fun layers(m: Makeup?): List<Layer> {
        // A null Makeup has no layers, which makes on return false.
        if (m == null) return emptyList()
        m.look?.let { pick ->
            val la = LOOKS.find { it.id == pick.id } ?: return emptyList()
            // Each triple scales the look's intensity by its multiplier. For example, pick.v 80 on
            // "angel" gives kpop lashes 0.8 × 0.7 = 0.56 and angel iris 0.8 × 0.5 = 0.4. The
            // categories in the triples are not checked against ITEMS here, and results of 0 (a
            // look at intensity 0) are dropped.
            return la.parts.map { (part, id, mult) -> Layer(part, id, (pick.v / 100.0) * mult) }.filter { it.a > 0 }
        }
        // Only slot keys present in ITEMS survive, so a stray "look" or unknown key is ignored.
        // Item ids are passed through unchecked. A pick of 60 becomes a = 0.6, and a pick of 0 is
        // dropped.
        return m.parts.entries.filter { ITEMS.containsKey(it.key) }.map { Layer(it.key, it.value.id, it.value.v / 100.0) }.filter { it.a > 0 }
    }

    /** Makeup realmente attivo (PURO). */
    fun on(m: Makeup?): Boolean = layers(m).isNotEmpty()

    /** Makeup effettivo di un volto (PURO). */
    fun of(b: Beauty?, faceId: Int? = null): Makeup? {
        // A true "makeup" entry in b.off disables makeup for every face. A missing or false entry
        // counts as enabled.
        if (b == null || b.off["makeup"] == true) return null
        // Per-face makeup applies only in "single" mode when a face id is given. The map key is
        // the id as text (face 3 reads faceMakeup["3"]). A missing entry falls back to the shared
        // b.makeup.
        return (if (b.mode == "single" && faceId != null) b.faceMakeup["$faceId"] else null) ?: b.makeup
    }

    /** Makeup attivo in qualunque volto (PURO). */
    fun engaged(b: Beauty?): Boolean {
        b ?: return false
        // Checks the shared makeup and every per-face entry through on. It reads neither b.off nor
        // b.mode, so it can return true for makeup that of would not return.
        return on(b.makeup) || b.faceMakeup.values.any { on(it) }
    }

    /** Componenti RGB 0-1 → "#rrggbb". */
    private fun rgb(r: Double, g: Double, b: Double): String {
        // Each component is scaled to 0..255, rounded, and written as lowercase hex padded to two
        // digits. For example, 0.693 → 176.715 → 177 → "b1", and 0.043 → 10.965 → 11 → "0b". Every
        // call site passes components within 0..1.
        fun c(x: Double) = (x * 255).roundToInt().toString(16).padStart(2, '0')
        return "#" + c(r) + c(g) + c(b)
    }
}
