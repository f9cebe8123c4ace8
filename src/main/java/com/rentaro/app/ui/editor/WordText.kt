/*
 * Maps a TWord to its text, returned as a CharSequence.
 */
package com.rentaro.app.ui.editor

import com.rentaro.core.model.TWord

internal object WordText : (TWord) -> CharSequence {
    override fun invoke(it: TWord): CharSequence = it.text
}
