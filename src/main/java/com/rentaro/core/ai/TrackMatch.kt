/*
 * Candidate pairing of detected face index i with track id, scored by box overlap s; FaceTracker
 * sorts these highest first.
 */
package com.rentaro.core.ai

internal class TrackMatch(val i: Int, val id: Int, val s: Double)
