package com.rentaro.app.ai

/** Candidate match between detected face [i] and track [id], scored by IoU [s]. */
class FaceScanTrackMatch(val i: Int, val id: Int, val s: Double)
