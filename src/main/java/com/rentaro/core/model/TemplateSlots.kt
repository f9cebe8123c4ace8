/*
 * Holds optional string maps for eleven fixed template ids, with each map nullable and
 * serializable through kotlinx.serialization. `of` reads the map for an id, `with` returns a copy
 * with one map replaced, and `merge` layers another set over this one slot by slot. Unknown ids
 * read as null and leave the object unchanged when written. Instances are never mutated, so each
 * change produces a new value.
 */
package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Per-template slot overrides, keyed by the snake-case template id. A template without
 * overrides has no slot entry.
 */
@Serializable
data class TemplateSlots(
    val illusion: Map<String, String>? = null,
    val editor_masala: Map<String, String>? = null,
    val aura: Map<String, String>? = null,
    val aura_helvetica: Map<String, String>? = null,
    val scribble: Map<String, String>? = null,
    val blockbuster: Map<String, String>? = null,
    val interlock: Map<String, String>? = null,
    val archives: Map<String, String>? = null,
    val journal: Map<String, String>? = null,
    val manifesto: Map<String, String>? = null,
    val kesar: Map<String, String>? = null,
) {
    /** The slot map for this template id. */
    fun of(template: String): Map<String, String>? = when (template) {
        "illusion" -> illusion
        "editor_masala" -> editor_masala
        "aura" -> aura
        "aura_helvetica" -> aura_helvetica
        "scribble" -> scribble
        "blockbuster" -> blockbuster
        "interlock" -> interlock
        "archives" -> archives
        "journal" -> journal
        "manifesto" -> manifesto
        "kesar" -> kesar
        else -> null
    }

    /** Copy with this template's slot map replaced (null or empty map clears it). */
    fun with(template: String, m: Map<String, String>?): TemplateSlots = (m?.takeIf { it.isNotEmpty() }).let { v ->
        when (template) {
            "illusion" -> copy(illusion = v)
            "editor_masala" -> copy(editor_masala = v)
            "aura" -> copy(aura = v)
            "aura_helvetica" -> copy(aura_helvetica = v)
            "scribble" -> copy(scribble = v)
            "blockbuster" -> copy(blockbuster = v)
            "interlock" -> copy(interlock = v)
            "archives" -> copy(archives = v)
            "journal" -> copy(journal = v)
            "manifesto" -> copy(manifesto = v)
            "kesar" -> copy(kesar = v)
            else -> this
        }
    }

    /** Merge another slots override set over this one (other wins per-slot). */
    fun merge(over: TemplateSlots?): TemplateSlots {
        // A null override returns the receiver itself, so merge(null) is the identity.
        if (over == null) return this
        // If only one side is present it is returned as is, and if both are null the result stays
        // null. When both are present, Map plus puts b's entries over a's: a={title:A, font:X}
        // with b={title:B} gives {title:B, font:X}.
        fun m(a: Map<String, String>?, b: Map<String, String>?): Map<String, String>? =
            when { a == null -> b; b == null -> a; else -> a + b }  // b overrides a
        // Every field is recomputed here, so a template property added to the class also needs a
        // line here, in `of` and in `with`.
        return TemplateSlots(
            illusion = m(illusion, over.illusion),
            editor_masala = m(editor_masala, over.editor_masala),
            aura = m(aura, over.aura),
            aura_helvetica = m(aura_helvetica, over.aura_helvetica),
            scribble = m(scribble, over.scribble),
            blockbuster = m(blockbuster, over.blockbuster),
            interlock = m(interlock, over.interlock),
            archives = m(archives, over.archives),
            journal = m(journal, over.journal),
            manifesto = m(manifesto, over.manifesto),
            kesar = m(kesar, over.kesar),
        )
    }

    companion object {
        /**
         * All slots are null, so merging any set over EMPTY yields that set's maps unchanged,
         * because m returns b when a is null.
         */
        val EMPTY = TemplateSlots()
    }
}
