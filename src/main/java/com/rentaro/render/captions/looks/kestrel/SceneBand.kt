package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord

/** A band of words shown with a scene. */
data class SceneBand(val words: List<CleanWord>)
