package com.rentaro.render.captions.looks.contract

// A surface after placement: its corners, an optional kind and the surface's own id.
data class SolvedSurface(val corners: List<List<Double>>, val kind: String? = null, val id: String? = null)
