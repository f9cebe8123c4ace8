/*
 * Pairs a style map, keyed by string, with a string id.
 */
package com.rentaro.render.captions.looks.kit

internal class TbGauss(val style: Map<String, Any>, val id: String)
