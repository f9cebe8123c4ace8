/*
 * Word ids of one phrase plus the reason it ended.
 */
package com.rentaro.render.captions.looks.kit

internal class SplitPart(val ids: List<String>, val cut: String)
