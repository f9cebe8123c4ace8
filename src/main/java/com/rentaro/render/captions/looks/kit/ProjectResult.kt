package com.rentaro.render.captions.looks.kit

/** Result of projecting one node. */
public data class ProjectResult(val x: Double, val y: Double, val depth: Double)
