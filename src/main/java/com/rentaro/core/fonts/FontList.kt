package com.rentaro.core.fonts

/**
 * Filtering and option logic for the font picker.
 */
object FontList {
    /** Indic scripts a font can cover. */
    val SCRIPTS = listOf(
        "devanagari", "bengali", "gurmukhi", "gujarati", "oriya",
        "tamil", "telugu", "kannada", "malayalam",
    )

    /** Fonts offered for emphasis. */
    val EMPHASIS_CHOICES = listOf(
        "Inter", "Anton", "Poppins", "Montserrat", "Luckiest Guy", "Times New Roman",
    )

    /**
     * Grid-card filter: a script chip requires the font to cover that script;
     * otherwise the chip must be "all" or the font's category, and script-only
     * fonts show only when they cover a caption script or a search is typed.
     * The name must then match the trimmed query, if any.
     */
    fun shows(
        name: String,
        category: String,
        scriptOnly: Boolean,
        scripts: List<String>,
        chip: String,
        query: String,
        captionScripts: List<String>,
    ): Boolean {
        val q = query.trim()
        // A chip is either a script name or a category, and a script chip wins over category and
        // script-only rules.
        val chipScript = chip.takeIf { it in SCRIPTS }
        // An empty caption-script list makes this false.
        val captionHas = captionScripts.any { it in scripts }
        val matchesChip = when {
            chipScript != null -> chipScript in scripts
            chip != "all" && category != chip -> false
            // On "all" or its own category, a script-only font stays hidden unless the captions
            // use one of its scripts or a search is typed.
            scriptOnly -> captionHas || q.isNotEmpty()
            else -> true
        }
        if (!matchesChip) return false
        // An empty trimmed query passes every font that matched the chip. Matching is a
        // case-insensitive substring test.
        return q.isEmpty() || name.contains(q, ignoreCase = true)
    }

    /** A text font that isn't among the choices is prepended to them. */
    fun emphasisOptions(textFont: String?): List<String> =
        (if (textFont.isNullOrEmpty() || textFont in EMPHASIS_CHOICES) emptyList() else listOf(textFont)) +
            EMPHASIS_CHOICES

    /** Stored names back to readable labels ("LuckiestGuy" → "Luckiest Guy"). */
    fun emphasisShown(stored: String?): String? = when (stored) {
        "LuckiestGuy" -> "Luckiest Guy"
        "TimesNewRomanBold" -> "Times New Roman"
        else -> stored
    }

    /**
     * Script to show a sample in: a caption script the font covers, else the
     * chip's script if covered, else (only when no caption script is known)
     * the first script the font covers.
     */
    fun sampleScript(scripts: List<String>, chip: String, captionScripts: List<String>): String? =
        SCRIPTS.filter { it in captionScripts }.firstOrNull { it in scripts }
            ?: chip.takeIf { it in SCRIPTS && it in scripts }
            ?: SCRIPTS.filter { it in captionScripts }
                .takeIf { it.isEmpty() }
                ?.let { SCRIPTS.firstOrNull { s -> s in scripts } }
}
