/*
 * Carries a list of string ids as one returned value.
 */
package com.rentaro.render.captions.looks.finch

data class CutParagraphsResult(val ids: List<String>)
