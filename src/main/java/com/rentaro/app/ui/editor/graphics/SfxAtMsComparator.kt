package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.SfxInstance

/** Orders sound effects by `atMs`. */
internal val sfxAtMsComparator: Comparator<SfxInstance> = Comparator { a, b -> a.atMs.compareTo(b.atMs) }
