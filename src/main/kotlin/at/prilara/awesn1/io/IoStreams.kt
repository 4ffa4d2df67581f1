package at.prilara.awesn1.io

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.serialization.Der
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.serializer

/**
 * Decodes a single ASN.1 value of type [T] from the given [source], reading at most [limit] bytes.
 */
inline fun <reified T> Der.decodeFromSource(
    source: Source,
    limit: Long = configuration.maxInputLength
): T =
    decodeFromSource(configuration.serializersModule.serializer(), source, limit)

/**
 * Decodes a single ASN.1 value from the given [source] using [deserializer], reading at most [limit] bytes
 * (capped at the configured maximum input length).
 * Throws [SerializationException] if the source holds more than one value.
 */
fun <T> Der.decodeFromSource(
    deserializer: DeserializationStrategy<T>,
    source: Source,
    limit: Long = configuration.maxInputLength
): T {
    // An empty source is handed to byte-array decoding, so empty input gets the same result as
    // decoding an empty array, rather than a parse failure on a missing tag.
    if (source.exhausted()) return decodeFromByteArray(deserializer, byteArrayOf())
    // A caller's limit can only shrink the configured maximum, never raise it.
    val tlv =
        Asn1Element.parse(source, limit = limit.coerceAtMost(configuration.maxInputLength))
    // The first element has already been consumed here, so any trailing bytes are rejected.
    if (!source.exhausted()) throw SerializationException("Expected a single ASN.1 value in source")
    return decodeFromTlv(deserializer, tlv)
}

/**
 * Serializes [value] of type [T] and writes its DER encoding into the given [sink].
 */
inline fun <reified T> Der.encodeToSink(value: T, sink: Sink) =
    encodeToSink(configuration.serializersModule.serializer(), value, sink)


/**
 * Serializes [value] using [serializer] and writes its DER encoding into the given [sink].
 * Nothing is written if the value encodes to no element.
 */
fun <T> Der.encodeToSink(
    serializer: SerializationStrategy<T>,
    value: T,
    sink: Sink,
) {
    // A null element writes no bytes to the sink.
    encodeToTlvNullable(serializer, value)?.encodeToDer(sink)
}
