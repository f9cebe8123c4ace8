/*
 * Names three text casings: as said, upper case and lower case.
 */
package com.rentaro.render.captions.looksdata

enum class Casing { AS_SAID, UPPER, LOWER }
