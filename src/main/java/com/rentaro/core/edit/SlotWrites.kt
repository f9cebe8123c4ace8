package com.rentaro.core.edit

/**
 * Slot-key write policy: whether a picked slot value is stored, or dropped (null) so the template
 * falls back to its own default. For the templates in [DEFAULT_AS_NOTHING] a value equal to the
 * default is dropped; for those in [IN_ANIM_DEFAULT_AS_NOTHING] an "inAnimation" of "default" is
 * dropped. Everything else is stored as picked.
 */
object SlotWrites {
  fun stored(templateId: String, key: String, picked: String, default: String): String? {
    // Templates in this set skip the inAnimation rule entirely because of the else-if.
    if (DEFAULT_AS_NOTHING.contains(templateId)) {
      if (picked == default) return null
    } else if (key == "inAnimation" && picked == "default") {
      // This matches only the literal "default", whatever the template's own default is.
      if (IN_ANIM_DEFAULT_AS_NOTHING.contains(templateId)) return null
    }
    return picked
  }

  private val DEFAULT_AS_NOTHING = setOf("manifesto", "kesar")
  private val IN_ANIM_DEFAULT_AS_NOTHING = setOf("illusion", "editor_masala", "aura", "aura_helvetica", "archives")
}
