/*
 * Pairs a CSS family name with its font files, in the order passed.
 */
package com.rentaro.render.captions.engine

class Family(val css: String, vararg val faces: FaceFile)
