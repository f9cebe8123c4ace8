package com.rentaro.app.ui.help

/** Runs of whitespace, matching the characters of JavaScript's `\s`. */
internal val JS_WHITESPACE = Regex("[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

// -- Authoring helpers: carry only text nodes, no formatting. -----------------

internal fun p(text: String): HelpBlock = HelpBlock.P(text)
/**
 * With no items this gives an empty list, so flatten([p("a"), steps(), p("b")]) is "a  b" with two
 * spaces.
 */
internal fun steps(vararg items: String): HelpBlock = HelpBlock.Steps(items.toList())
internal fun note(text: String): HelpBlock = HelpBlock.Note(text)
/**
 * Flattened as combo then label, e.g. kbd("Space", "Play") gives "Space Play".
 */
internal fun kbd(combo: String, label: String): HelpBlock = HelpBlock.Kbd(combo, label)
/**
 * flatten keeps both variants, desktop text first, then mobile text.
 */
internal fun split(desktop: List<HelpBlock>, mobile: List<HelpBlock>): HelpBlock =
    HelpBlock.Platform(desktop, mobile)

/** All block text in a body, joined by spaces. */
internal fun flatten(blocks: List<HelpBlock>): String =
    blocks.joinToString(" ") { b ->
        when (b) {
            is HelpBlock.P -> b.text
            is HelpBlock.Note -> b.text
            is HelpBlock.Steps -> b.items.joinToString(" ")
            is HelpBlock.Kbd -> "${b.combo} ${b.label}"
            is HelpBlock.Platform -> "${flatten(b.desktop)} ${flatten(b.mobile)}"
        }
    }
