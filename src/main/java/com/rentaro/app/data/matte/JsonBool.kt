package com.rentaro.app.data.matte

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The boolean at [k], or null when the key is missing or its value is not a boolean. */
private fun JsonObject.bool(k: String): Boolean? = this[k]?.jsonPrimitive?.booleanOrNull
