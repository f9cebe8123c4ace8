package com.rentaro.app.ui.editor

import com.rentaro.core.model.Sfx

/** Preset library + per-word placement onto the timeline. */
object WordSounds {
  val LIST: List<Pair<String, String>> = listOf(
    "bubble_pop_2" to "Pop",
    "fast_whoosh_3" to "Whoosh",
    "soft_bell_ding" to "Ding",
    "feedback_boom" to "Boom",
    "cash_register" to "Cash",
    "rewind_tape" to "Rewind",
  )

  /** Pin a sound to a transcript word and select it. */
  fun place(ctl: EditorController, wordId: String, sfxId: String) {
    // No transcript or an unknown word id places nothing.
    val word = ctl.project.transcript?.words?.firstOrNull { it.id == wordId } ?: return
    // Pinned via wordId, with atMs reset to 0.
    val item = Sfx.new(sfxId, word.startMs).copy(wordId = word.id, atMs = 0)
    // Capped at 300 after sorting by atMs; entries sorted past the cap are dropped.
    ctl.track.editTimeline { it.copy(sfx = (it.sfx + item).sortedBy { s -> s.atMs }.take(300)) }
    ctl.track.soundId = item.id
  }
}
