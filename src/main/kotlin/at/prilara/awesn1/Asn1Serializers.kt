package at.prilara.awesn1

import at.prilara.awesn1.encoding.decodeToAsn1Integer
import at.prilara.awesn1.serialization.Asn1Serializable

object Asn1IntegerPositiveSerializer : Asn1Serializable<Asn1Primitive, Asn1Integer.Positive> {
    override val leadingTags = setOf(Asn1Element.Tag.INTEGER)

    override fun doDecode(src: Asn1Primitive) =
        src.decodeToAsn1Integer() as? Asn1Integer.Positive ?: throw Asn1Exception("Expected a non-negative INTEGER")
}

/** An [Asn1Sequence] as itself under DER, as the Base64 of its DER under other formats. */
object Asn1SequenceFallbackBase64Serializer : Asn1Serializable<Asn1Sequence, Asn1Sequence> {
    override val leadingTags = setOf(Asn1Element.Tag.SEQUENCE)

    override fun doDecode(src: Asn1Sequence) = src
}
