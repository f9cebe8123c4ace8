package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.LookColours

// One Kestrel: a code, a name, its plumage and its colours.
data class KestrelEntry(
    val code: String,
    val name: String,
    val plumage: Plumage,
    val colours: LookColours,
)
