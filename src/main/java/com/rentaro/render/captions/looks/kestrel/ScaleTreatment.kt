/*
 * Pairs a KFace with a color string, used as Plumage's scale setting.
 */
package com.rentaro.render.captions.looks.kestrel

data class ScaleTreatment(val face: KFace, val color: String)
