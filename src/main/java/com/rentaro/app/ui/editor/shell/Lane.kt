/*
 * Layout constants; SOUND_TOP works out to 20 + 40 + 4 = 64.
 */
package com.rentaro.app.ui.editor.shell

object Lane {
    const val MAIN_H = 40
    const val CAP_H = 40
    const val CAP_TOP = 20
    const val SOUND_H = 22
    const val SOUND_TOP = CAP_TOP + CAP_H + 4
}
