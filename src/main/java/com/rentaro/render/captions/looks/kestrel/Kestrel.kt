package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.LookColours

// One bird: its code, its plumage and its colours.
data class Kestrel(
    val code: String,
    val plumage: Plumage,
    val colours: LookColours,
)
