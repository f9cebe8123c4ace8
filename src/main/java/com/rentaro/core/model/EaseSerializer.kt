package com.rentaro.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Round-trips an ease through JSON. A custom curve is written as an inline
 * `[x1,y1,x2,y2]` array, any other ease as a string; on decode, arrays that do not
 * hold exactly four numbers and non-primitive elements decode to `null`.
 */
object EaseSerializer : KSerializer<String?> {
    /**
     * Nullable because the ease itself may be null; null is written as JSON null or through
     * encodeNull.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.rentaro.core.model.Ease", PrimitiveKind.STRING).nullable

    override fun serialize(encoder: Encoder, value: String?) {
        val curve = Curves.custom(value)
        if (encoder is JsonEncoder) {
            encoder.encodeJsonElement(
                when {
                    // Checked before the curve branch, so a null ease always writes JsonNull
                    // whatever Curves.custom returns.
                    value == null -> JsonNull
                    curve != null -> JsonArray(curve.map { JsonPrimitive(it) })
                    else -> JsonPrimitive(value)
                },
            )
            // Returning here keeps JSON output from also going through the plain-string path
            // below.
            return
        }
        // Non-JSON formats keep the readable token; decode sanitizes it on the way back in.
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String? {
        // Non-JSON formats only ever hold the string token written by serialize.
        if (decoder !is JsonDecoder) return Curves.sanitize(decoder.decodeString())
        val element = decoder.decodeJsonElement()
        // Non-numeric elements are dropped before the size check, so [0.4, 0, "x", 1] leaves three
        // numbers and decodes to null. JSON objects also decode to null.
        return when (element) {
            is JsonArray -> element
                .mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                .takeIf { it.size == 4 }
                ?.let { Curves.encode(it.toDoubleArray()) }
            is JsonPrimitive -> if (element is JsonNull) null else Curves.sanitize(element.content)
            else -> null
        }
    }
}
