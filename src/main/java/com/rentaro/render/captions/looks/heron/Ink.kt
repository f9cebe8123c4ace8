package com.rentaro.render.captions.looks.heron

/** A big word's ink: its main colour [a] and the ghost copy's colour [b]. */
data class Ink(val a: String, val b: String)
