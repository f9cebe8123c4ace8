/*
 * Loads a bundled JSON catalog from the app's assets into an in-memory library, once per process,
 * and answers lookups by id, per-id metadata and ranked searches. get() is the entry point: it
 * calls load() under a lock on first use, and load() parses the text with Json.parse and builds
 * Row and Meta objects from the "rows" and "meta" sections. search() walks the caller's ids and
 * scores each one by combining meta(), categoryLabel() and termScore(). The companion also holds
 * fixed category, subcategory and topic tables of id and display-label pairs, kept in display
 * order.
 */
package com.rentaro.render.graphics

import android.content.Context
import com.rentaro.render.graphics.dom.Json

/**
 * Offline graphics helper. There is no network call: [load] parses the
 * bundled `assets/graphics/library.json` once and exposes typed access to
 * rows, categories, topics, metadata and the search ranker.
 */
class GraphicsLibrary private constructor(
    val version: String,
    val site: String,
    val rows: List<Row>,
    private val meta: Map<String, Meta>,
) {
    /**
     * Index built once at construction; if two rows share an id, associateBy keeps the later row,
     * so row() returns that one.
     */
    private val byId: Map<String, Row> = rows.associateBy { it.id }

    /** One renderable definition. [raw] holds the row's parsed JSON object. */
    class Row(
        val id: String,
        val src: String,
        val w: Int,
        val h: Int,
        val ms: Long,
        val kinds: List<String>,
        val topics: List<String>,
        val colors: Map<String, List<String>>,
        val raw: Map<String, Any?>,
    )

    /** Per-id catalog entry used for display labels and search. */
    class Meta(
        val name: String,
        val category: String,
        val sub: String?,
        val tags: List<String>,
        val description: String,
        val screen: Boolean,
        val imageParams: List<String>,
    )

    /**
     * Constant-time lookup through byId; unknown ids give null rather than throwing.
     */
    fun row(id: String): Row? = byId[id]

    /**
     * Never returns null: an id with no catalog entry gets a newly built Meta whose name comes
     * from fallbackName and whose category is "text", so display and search still work for such
     * rows.
     */
    fun meta(id: String): Meta = meta[id] ?: Meta(
        name = fallbackName(id),
        category = "text",
        sub = null,
        tags = emptyList(),
        description = "",
        screen = false,
        imageParams = emptyList(),
    )

    /**
     * Rank [ids] for [query]. An empty query returns [ids] unchanged; a
     * non-empty query returns only the ids matching every term, best score
     * first (stable on ties).
     */
    fun search(query: String, ids: List<String>): List<String> {
        // The query is trimmed and lowercased like names and tags, and the same normalized string
        // q is reused whole for the bonus checks below, so both sides must be normalized alike.
        val q = query.trim().lowercase().replace(Regex(""), " ")
        // A blank query returns the caller's own list object without filtering or copying.
        if (q.isEmpty()) return ids
        // Every token must score above zero for an id to be kept.
        val tokens = q.split(*charArrayOf())
        val scored = ArrayList<Scored>()
        // i records the id's input position so that equal scores keep their original order.
        ids.forEachIndexed { i, id ->
            val info = meta(id)
            val nameL = info.name.lowercase()
            val nameTok = nameL.split(Regex("")).filter { it.isNotEmpty() }
            val tagTok = info.tags.map { it.lowercase() }
            // The description and the human category label are searched together. For example, an
            // id in category "charts" matches the term "data" through the label "Charts & Data"
            // and scores 1.0, if nothing better matches.
            val catText = "${info.description} ${categoryLabel(info.category)}".lowercase()
            var sum = 0.0
            var allMatch = true
            // Terms are ANDed: the first term scoring 0.0 stops the loop and drops the id, and
            // otherwise each term adds its tier score.
            for (tk in tokens) {
                val s = termScore(nameTok, tagTok, nameL, catText, tk)
                if (s == 0.0) { allMatch = false; break }
                sum += s
            }
            // Skips this id only; forEachIndexed carries on with the next one.
            if (!allMatch) return@forEachIndexed
            // The whole-query bonus checks are tried in order and only the first applies. For a
            // one-term query that is both a name-token prefix (3.0) and the start of the name, the
            // score is 3.0 + 10.0 = 13.0. A term found only inside a tag scores 1.5, plus 3.0 when
            // some tag equals q exactly, giving 4.5.
            val bonus = when {
                nameL.startsWith(q) -> 10.0
                nameL.contains(q) -> 4.0
                tagTok.contains(q) -> 3.0
                else -> 0.0
            }
            scored.add(Scored(id, sum + bonus, i))
        }
        // Results are sorted by score from high to low, with ties broken by the input index. The
        // return value is a new list holding only the matching ids.
        return scored.sortedWith(compareByDescending<Scored> { it.score }.thenBy { it.i }).map { it.id }
    }

    /**
     * Private holder that pairs an id with its total score and input index during ranking.
     */
    private class Scored(val id: String, val score: Double, val i: Int)

    /**
     * Static tables and the loader; state here is shared by every caller in the process.
     */
    companion object {
        /** Category ids in display order. */
        val CATEGORIES: List<Pair<String, String>> = listOf(
            "festive" to "Diwali & Festivals",
            "text" to "Text & Titles",
            "numbers" to "Numbers & Stats",
            "lists" to "Lists & Steps",
            "charts" to "Charts & Data",
            "money" to "Money & Business",
            "social" to "Social Media",
            "notify" to "Notifications & Chat",
            "devices" to "Screens & Devices",
            "" to "Buttons & Calls to Action",
            "quotes" to "Quotes & Reviews",
            "compare" to "Comparisons",
            "time" to "Dates, Time & Timelines",
            "places" to "Maps & Travel",
            "brand" to "Logos & Intros",
            "transitions" to "Transitions & Effects",
            "decor" to "Backgrounds & Decor",
        )

        /** Subcategory ids per category, in display order. */
        val SUBCATEGORIES: Map<String, List<Pair<String, String>>> = mapOf(
            "festive" to listOf(
                "fest_chhoti" to "Choti Diwali",
                "fest_diwali" to "Diwali",
                "fest_govardhan" to "Govardhan Puja & New Year",
                "fest_bhaidooj" to "Bhai Dooj",
            ),
            "text" to listOf(
                "text_hook" to "Hooks & Headlines",
                "text_lowerthird" to "Lower Thirds & Name Tags",
                "text_kinetic" to "Kinetic & Typewriter",
                "text_highlight" to "Highlights & Emphasis",
                "text_badge" to "Badges & Chips",
                "text_titles" to "Titles & Chapters",
            ),
            "numbers" to listOf(
                "num_counter" to "Counters & Tickers",
                "num_percent" to "Percentages & Gauges",
                "num_score" to "Scores & Points",
                "num_stat" to "Stat Cards",
            ),
            "lists" to listOf(
                "list_steps" to "Steps & How To",
                "list_check" to "Checklists & Habits",
                "list_cards" to "Cards & Stacks",
                "list_rank" to "Rankings & Top Picks",
                "list_timeline" to "Journeys & Stages",
                "list_bullets" to "Bullets & Notes",
            ),
            "charts" to listOf(
                "chart_bar" to "Bar Charts",
                "chart_line" to "Lines & Growth",
                "chart_pie" to "Pies & Donuts",
                "chart_flow" to "Flowcharts & Networks",
                "chart_funnel" to "Funnels & Pyramids",
                "chart_table" to "Tables",
                "chart_info" to "Infographics",
            ),
            "money" to listOf(
                "money_price" to "Prices, Deals & Shops",
                "money_cards" to "Cards & Payments",
                "money_stocks" to "Stocks & Crypto",
                "money_savings" to "Savings & Expenses",
                "money_receipt" to "Receipts & Bills",
                "money_revenue" to "Revenue & Earnings",
            ),
            "social" to listOf(
                "social_posts" to "Posts & Feeds",
                "social_profile" to "Profiles & Handles",
                "social_engage" to "Likes, Comments & Followers",
                "social_question" to "Questions & Polls",
            ),
            "notify" to listOf(
                "notify_push" to "Alerts & Toasts",
                "notify_chat" to "Chats & Messages",
                "notify_email" to "Email & Inbox",
                "notify_call" to "Calls",
            ),
            "devices" to listOf(
                "dev_phone" to "Phones & Apps",
                "dev_browser" to "Browsers & Search",
                "dev_laptop" to "Laptops & Desktops",
                "dev_code" to "Code & Terminals",
                "dev_media" to "Players, Photos & Galleries",
                "dev_dash" to "Dashboards & Software",
                "dev_ai" to "AI Chats & Prompts",
            ),
            "" to listOf(
                "cta_subscribe" to "Subscribe & Follow",
                "cta_engage" to "Like, Comment & Share",
                "" to "Links & End Screens",
                "cta_button" to "Buttons",
            ),
            "quotes" to listOf(
                "quote_quote" to "Quotes & Statements",
                "quote_review" to "Reviews & Ratings",
                "quote_definition" to "Definitions & Citations",
                "quote_dialogue" to "Dialogue & Story",
            ),
            "compare" to listOf(
                "cmp_versus" to "Versus & Side by Side",
                "cmp_beforeafter" to "Before & After",
                "cmp_proscons" to "Pros, Cons, Do & Don't",
                "cmp_scale" to "Scales & Tradeoffs",
                "cmp_features" to "Feature & Price Tables",
            ),
            "time" to listOf(
                "time_calendar" to "Calendars & Dates",
                "time_clock" to "Clocks & Timers",
                "time_countdown" to "Countdowns & Deadlines",
                "time_timeline" to "Timelines & Roadmaps",
            ),
            "places" to listOf(
                "places_map" to "Maps & Pins",
                "places_travel" to "Travel & Flights",
                "places_property" to "Property & Listings",
            ),
            "brand" to listOf(
                "brand_intro" to "Intros & Openers",
                "brand_logo" to "Logo Reveals",
                "brand_outro" to "Outros & Credits",
            ),
            "transitions" to listOf(
                "trans_wipe" to "Wipes & Zooms",
                "trans_glitch" to "Glitch & Flash",
                "trans_light" to "Light Leaks & Film",
                "trans_scene" to "Scenes & Time Skips",
            ),
            "decor" to listOf(
                "decor_bg" to "Backgrounds & Patterns",
                "decor_particles" to "Particles & Confetti",
                "decor_arrows" to "Arrows & Doodles",
                "decor_shapes" to "Shapes & Frames",
                "decor_stickers" to "Stickers & Reactions",
                "decor_characters" to "Characters & Scenes",
                "decor_focus" to "Spotlight & Focus",
            ),
        )

        /** Niche topics, in display order. */
        val TOPICS: List<Pair<String, String>> = listOf(
            "business" to "Business",
            "marketing" to "Marketing",
            "finance" to "Finance",
            "tech" to "Tech",
            "" to "",
            "social" to "Social Media",
            "productivity" to "Productivity",
            "motivation" to "Motivation",
            "education" to "Education",
            "health" to "Health",
            "fitness" to "Fitness",
            "food" to "Food",
            "travel" to "Travel",
            "real-estate" to "Real Estate",
            "shopping" to "Shopping",
            "gaming" to "Gaming",
            "music" to "Music",
            "sports" to "Sports",
            "news" to "News",
            "career" to "Career",
            "relationships" to "Relationships",
        )

        val TEXT_CATS = setOf("text", "quotes", "", "lists", "numbers", "compare", "time")

        /**
         * Volatile so that an instance assigned inside the synchronized block is seen fully built
         * by threads that read INSTANCE without taking the lock.
         */
        @Volatile
        private var INSTANCE: GraphicsLibrary? = null

        /**
         * Double-checked locking: the first read skips locking once the library is loaded, and the
         * second read inside the lock stops two threads from both loading. The application context
         * keeps the singleton from holding an Activity. If load throws, INSTANCE stays null, so a
         * later call tries again.
         */
        fun get(context: Context): GraphicsLibrary =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: load(context.applicationContext).also { INSTANCE = it }
            }

        /**
         * Generic element types are not checked at runtime, so a list or map holding the wrong
         * item type passes here and fails later, where an element is used.
         */
        @Suppress("UNCHECKED_CAST")
        private fun load(context: Context): GraphicsLibrary {
            // Reads the whole asset into memory; use closes the reader even when reading fails,
            // and a missing asset makes get() throw.
            val text = context.assets.open("graphics/library.json").bufferedReader().use { it.readText() }
            // A top level that is not a JSON object throws ClassCastException.
            val obj = Json.parse(text) as Map<String, Any?>
            // The rows array is required. Each row's id is a hard cast, so a missing or non-string
            // id aborts the whole load. w and h default to 1000 and ms to 4000, and casting
            // through Number accepts integer or fractional JSON values, with toInt truncating. A
            // colors entry that is not a list becomes an empty list. raw keeps the full parsed
            // map.
            val rows = (obj["rows"] as List<Map<String, Any?>>).map { m ->
                Row(
                    id = m[""] as String,
                    src = m["src"] as? String ?: "",
                    w = (m[""] as? Number)?.toInt() ?: 1000,
                    h = (m[""] as? Number)?.toInt() ?: 1000,
                    ms = (m[""] as? Number)?.toLong() ?: 4000L,
                    kinds = m["kinds"] as? List<String> ?: emptyList(),
                    topics = m["topics"] as? List<String> ?: emptyList(),
                    colors = (m["colors"] as? Map<String, Any?> ?: emptyMap())
                        .mapValues { (_, v) -> v as? List<String> ?: emptyList() },
                    raw = m,
                )
            }
            // The meta section is required and each of its values must be an object. screen is
            // true only for a real boolean true, so the string "true" yields false.
            val metaMap: Map<String, Meta> = (obj["meta"] as Map<String, Map<String, Any?>>).mapValues { (_, o) ->
                Meta(
                    name = o["name"] as? String ?: "",
                    category = o["category"] as? String ?: "text",
                    sub = o["sub"] as? String,
                    tags = o["tags"] as? List<String> ?: emptyList(),
                    description = o["description"] as? String ?: "",
                    screen = o["screen"] == true,
                    imageParams = o["imageParams"] as? List<String> ?: emptyList(),
                )
            }
            // version is required and a missing one throws; site falls back to a default when
            // absent.
            return GraphicsLibrary(
                version = obj["version"] as String,
                site = obj["site"] as? String ?: "https://studio.example",
                rows = rows,
                meta = metaMap,
            )
        }

        /**
         * Builds a display name from an id. Parts that parse as integers are dropped and each
         * remaining word has its first character uppercased. If no word remains, the name is
         * "Graphic".
         */
        private fun fallbackName(id: String): String {
            val words = id.removePrefix("").split(*charArrayOf()).filter { it.isNotEmpty() && it.toIntOrNull() == null }
            return if (words.isEmpty()) "Graphic" else words.joinToString(" ") { w ->
                if (w.isNotEmpty()) w.substring(0, 1).uppercase() + w.substring(1) else w
            }
        }

        /** Human label for a category id; unknown ids are returned as-is. */
        fun categoryLabel(id: String): String = CATEGORIES.firstOrNull { it.first == id }?.second ?: id

        /**
         * Returns the strongest matching tier and stops there, so a term counts at most once per
         * id. Tiers are 3.0 for a name-token prefix, 2.0 for a tag or tag-word prefix, 1.5 for a
         * substring of any tag or of the full name, 1.0 for a substring of the description and
         * category text, and 0.0 otherwise.
         */
        private fun termScore(
            nameTok: List<String>,
            tags: List<String>,
            nameL: String,
            catText: String,
            term: String,
        ): Double {
            // Name tokens are checked first, so a name hit outranks any tag hit for the same term.
            if (nameTok.any { it.startsWith(term) }) return 3.0
            // Each tag is checked both whole and by its parts, so a term can match a word in the
            // middle of a multi-word tag at the same 2.0 tier.
            for (tg in tags) {
                if (tg.startsWith(term)) return 2.0
                if (tg.split(*charArrayOf()).any { it.startsWith(term) }) return 2.0
            }
            // Substring checks come after every prefix check, so a term inside a word, such as
            // "art" in "chart", only reaches 1.5.
            if (tags.any { it.contains(term) }) return 1.5
            if (nameL.contains(term)) return 1.5
            // Description and category text form the weakest tier and count only when name and
            // tags both miss.
            if (catText.contains(term)) return 1.0
            return 0.0
        }
    }
}
