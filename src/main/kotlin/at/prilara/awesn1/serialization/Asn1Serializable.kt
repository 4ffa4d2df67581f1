/*
 * Bridges decodable types to kotlinx.serialization. The DER format receives the element itself,
 * while any other format receives or supplies a Base64 string of the DER bytes.
 */
package at.prilara.awesn1.serialization

import at.prilara.awesn1.Asn1Decodable
import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Encodable
import at.prilara.awesn1.encoding.parse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Base64

/**
 * Serializes a [T] as its element under [Der], and as one Base64 string of its DER under any
 * other format.
 */
interface Asn1Serializable<A : Asn1Element, T : Asn1Encodable> : Asn1Decodable<A, T>, KSerializer<T> {
    /**
     * The value is described as a string named after the implementing class, since other formats
     * see only that string.
     */
    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor(javaClass.name, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) {
        if (encoder is DerEncoder) encoder.emit(value.encodeToTlv())
        else encoder.encodeString(Base64.getEncoder().encodeToString(value.encodeToTlv().derEncoded))
    }

    /**
     * Either path ends in decodeFromTlv, so the tag check always runs.
     */
    override fun deserialize(decoder: Decoder): T = decodeFromTlv(
        if (decoder is DerDecoder) decoder.decodeElement()
        else Asn1Element.parse(Base64.getDecoder().decode(decoder.decodeString()))
    )
}
