package com.rentaro.render.captions.looks.heron

// Ids of the captions to cut.
data class CutCaptionsResult(val ids: List<String>)
