package com.rentaro.render.captions.looks.heron

/** A Heron settle: its distance relative to width and its length in seconds. */
data class HeronSettle(val ofWidth: Double, val seconds: Double)
