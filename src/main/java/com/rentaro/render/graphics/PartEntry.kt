/*
 * One part's JSON row, with its text flag and area share used for ordering.
 */
package com.rentaro.render.graphics

import kotlinx.serialization.json.JsonObject

internal class PartEntry(val json: JsonObject, val text: Boolean, val area: Float)
