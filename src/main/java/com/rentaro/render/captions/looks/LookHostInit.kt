package com.rentaro.render.captions.looks

import android.content.res.AssetManager
import com.rentaro.render.captions.looks.dom.LookFonts
import com.rentaro.render.captions.looks.kit.LookAssets

/** Initialises look fonts and assets from the app's assets. */
object LookHostInit {
    /**
     * Both take the same AssetManager, and fonts are set up before assets.
     */
    fun init(a: AssetManager) { LookFonts.init(a); LookAssets.init(a) }
}
