/*
 * Maps each enum constant to an integer through the given code function, so the enum is written as
 * a bare number.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Reads and writes a state enum as its numeric code; an unknown code reads as [unknown].
 */
internal open class CodeSerializer<E : Enum<E>>(
    name: String,
    private val values: List<E>,
    private val unknown: E,
    private val code: (E) -> Int,
) : KSerializer<E> {
    /**
     * Declared as a primitive INT, so formats expect a number rather than a string or an object.
     */
    override val descriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: E) = encoder.encodeInt(code(value))

    override fun deserialize(decoder: Decoder): E {
        val value = decoder.decodeInt()
        // This is a linear scan in list order. If two constants share a code, it decodes to the
        // earlier one. A code with no match, such as 7, yields unknown instead of throwing.
        return values.firstOrNull { code(it) == value } ?: unknown
    }
}
