package com.rentaro.core.edit

import com.rentaro.core.ai.ClipFixes
import com.rentaro.core.model.ClipAi
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.LookKeys
import com.rentaro.core.model.MainClip

/**
 * "Apply to all" — one clip's Color / Retouch / Relight / Key propagated to the rest of the clips — as
 * pure functions.
 *
 * Each of those effects has TWO copies of its state — a base value
 * (`MainClip.look`, `ai.beauty`/`ai.relight`/`ai.key`) and animated keys parked under its
 * names in `MainClip.kf`. Propagating only the base would leave a copied clip's
 * own animation shadowing what was just applied. So an effect is propagated as a UNIT: its base AND its
 * animation, together.
 *
 * Invariants:
 *  1. the clip the effect was read FROM is never rewritten (it already owns all of it);
 *  2. animation a target has under this effect is REPLACED (with independent copies), not merged —
 *     the applied value has to be the visible one everywhere;
 *  3. animation under other effects' names is left untouched;
 *  4. a clip with a media id isn't touched by Retouch/Relight.
 */
object ApplyAll {

    enum class Kind { LOOK, RETOUCH, RELIGHT, KEY }

    /** Does [name] animate the [kind] effect? */
    fun owns(kind: Kind, name: String): Boolean = when (kind) {
        Kind.LOOK -> LookKeys.isLookProp(name)
        Kind.RETOUCH -> name.startsWith("bt_")
        Kind.RELIGHT -> name.startsWith("rl_")
        Kind.KEY -> name.startsWith("ck_")
    }

    /** Does this clip carry the effect at all, as a base value or as non-empty animation? */
    fun has(c: MainClip, kind: Kind): Boolean {
        val base = when (kind) {
            Kind.LOOK -> c.look != null
            Kind.RETOUCH -> c.ai?.beauty != null
            Kind.RELIGHT -> c.ai?.relight != null
            Kind.KEY -> c.ai?.key != null
        }
        if (base) return true
        // A name present with an empty key list doesn't count as carrying the effect.
        return c.kf.orEmpty().any { (name, keys) -> owns(kind, name) && keys.isNotEmpty() }
    }

    /**
     * Can [kind] be applied to [c]? Retouch/Relight only reach clips without a media id;
     * every other effect reaches every clip.
     */
    fun takes(c: MainClip, kind: Kind): Boolean =
        if (kind == Kind.RETOUCH || kind == Kind.RELIGHT) c.mediaId == null else true

    /** The keys [to] should end up carrying: its animation under OTHER effects' names kept as-is,
     *  THIS effect's replaced by fresh copies of [from]'s. Null = nothing left. */
    fun keys(
        from: Map<String, List<Keyframe>>?,
        to: Map<String, List<Keyframe>>?,
        kind: Kind,
    ): Map<String, List<Keyframe>>? {
        val out = LinkedHashMap<String, List<Keyframe>>()
        // Empty key lists are dropped on both sides. The target's other effects come first in the
        // map, then the source's keys for this effect.
        to?.forEach { (name, keys) -> if (!owns(kind, name) && keys.isNotEmpty()) out[name] = keys }
        from?.forEach { (name, keys) ->
            if (owns(kind, name) && keys.isNotEmpty()) out[name] = keys.map { it.copy() }
        }
        // An empty result becomes null, so "no animation" has a single form.
        return out.ifEmpty { null }
    }

    /** [to] with [from]'s ENTIRE [kind] effect adopted. [from] is untouched (invariant 1). */
    fun patch(from: MainClip, to: MainClip, kind: Kind): MainClip {
        val kf = keys(from.kf, to.kf, kind)
        return when (kind) {
            // The source base is copied even when null, so a source animated only by keys clears
            // the target's base value.
            Kind.LOOK -> to.copy(look = from.look, kf = kf)
            Kind.RETOUCH -> to.copy(ai = ClipFixes.with(to.ai) { it.copy(beauty = from.ai?.beauty) }, kf = kf)
            Kind.RELIGHT -> to.copy(ai = ClipFixes.with(to.ai) { it.copy(relight = from.ai?.relight) }, kf = kf)
            Kind.KEY -> to.copy(ai = ClipFixes.with(to.ai) { it.copy(key = from.ai?.key) }, kf = kf)
        }
    }

    /** Propagate [fromId]'s [kind] to every other clip it can take it to. */
    fun apply(clips: List<MainClip>, fromId: String, kind: Kind): List<MainClip> {
        // An unknown fromId changes nothing and returns the input list as is.
        val from = clips.firstOrNull { it.id == fromId } ?: return clips
        // Returns a list of the same length and order. The source clip and clips that can't take
        // the effect come back as the same instances.
        return clips.map { c -> if (c.id == fromId || !takes(c, kind)) c else patch(from, c, kind) }
    }

    /** How many clips [apply] would change. */
    fun count(clips: List<MainClip>, fromId: String, kind: Kind): Int =
        clips.count { it.id != fromId && takes(it, kind) }
}
