/*
 * Tracks a growable id list, an updatable score and a fixed first index.
 */
package com.rentaro.render.captions.looks.lark

internal class Run(val ids: MutableList<String>, var score: Int, val first: Int)
