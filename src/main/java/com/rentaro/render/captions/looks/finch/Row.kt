package com.rentaro.render.captions.looks.finch

/** A caption row — the words on one baseline and the path that placed it. */
data class Row(val path: RowPath, val words: List<PlacedWord>)
