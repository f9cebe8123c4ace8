/*
 * Pairs one face box with a shoulderY value, both set once at construction.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.NBox

internal class PersonFaceEstimate(val face: NBox, val shoulderY: Double)
