/*
 * Writes and reads RSASSA-PSS parameters, with each present field wrapped in its own explicit
 * context tag. Encoding takes the tag from the field's place in a fixed list, and decoding maps
 * the tag back to that place, so both sides depend on the same order.
 */
package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Encodable
import at.prilara.awesn1.Asn1Integer
import at.prilara.awesn1.Asn1Sequence
import at.prilara.awesn1.Asn1StructuralException
import at.prilara.awesn1.ObjectIdentifier
import at.prilara.awesn1.decodeRethrowing
import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.encoding.decodeToAsn1Integer
import at.prilara.awesn1.serialization.Asn1Serializable
import kotlinx.serialization.Serializable

/**
 * `RSASSA-PSS-params` of RFC 4055: each field explicitly tagged [0] to [3], and null where left out.
 */
@Serializable(with = RsaSsaPssParams.Companion::class)
data class RsaSsaPssParams(
    val hashAlgorithm: X509AlgorithmIdentifier? = null,
    val maskGenAlgorithm: X509AlgorithmIdentifier? = null,
    val saltLength: Int? = null,
    val trailerField: Int? = null,
) : Asn1Encodable {

    override fun encodeToTlv() = Asn1.Sequence {
        // The place in this list sets the tag number, so saltLength 20 is written as A2 03 02 01
        // 14. Absent fields write nothing.
        listOf(
            hashAlgorithm?.element,
            maskGenAlgorithm?.element,
            saltLength?.let { Asn1Integer.Positive(it.toBigInteger()) },
            trailerField?.let { Asn1Integer.Positive(it.toBigInteger()) },
        ).forEachIndexed { i, field ->
            if (field != null) +Asn1Element.structure(Asn1Element.Tag(0xA0 + i), listOf(field.encodeToTlv()))
        }
    }

    companion object : Asn1Serializable<Asn1Sequence, RsaSsaPssParams> {
        val RSA_SSA_PSS_OID = ObjectIdentifier("1.2.840.113549.1.1.10")

        override val leadingTags = setOf(Asn1Element.Tag.SEQUENCE)

        override fun doDecode(src: Asn1Sequence) = src.decodeRethrowing {
            val fields = arrayOfNulls<Asn1Element>(4)
            var last = -1
            forEach {
                // Fields come in the order of their tags, each at most once.
                val i = it.tag.encoded - 0xA0
                // Since last starts at -1, this refuses a repeated or out-of-order tag, a tag
                // above [3], and any tag below A0, whose index is negative.
                if (i <= last || i > 3) throw Asn1StructuralException("Unexpected ${it.tag} in RSASSA-PSS-params")
                // An explicit tag must hold exactly one element; single() throws otherwise, and
                // decodeRethrowing reports it as Asn1Exception.
                fields[i] = it.asStructure().children.single()
                last = i
            }
            fun algorithm(i: Int) = fields[i]?.let { X509AlgorithmIdentifier(it.asSequence()) }
            // intValueExact throws for numbers outside Int, which also surfaces as Asn1Exception.
            fun int(i: Int) = fields[i]?.asPrimitive()?.decodeToAsn1Integer()?.value?.intValueExact()
            RsaSsaPssParams(algorithm(0), algorithm(1), int(2), int(3))
        }
    }
}
