/*
 * Represents one extra RSA prime entry as a SEQUENCE of three integers: prime, exponent and
 * coefficient. The instance writes them in that order. The companion, which also acts as the
 * serializer, reads them back by position in the same order.
 */
package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Encodable
import at.prilara.awesn1.Asn1Integer
import at.prilara.awesn1.Asn1Sequence
import at.prilara.awesn1.decodeRethrowing
import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.encoding.decodeToAsn1Integer
import at.prilara.awesn1.serialization.Asn1Serializable
import kotlinx.serialization.Serializable

/**
 * `RSA-Prime-Info` ASN.1 structure.
 */
@Serializable(with = RsaOtherPrimeInfo.Companion::class)
open class RsaOtherPrimeInfo(
    val prime: Asn1Integer,
    val exponent: Asn1Integer,
    val coefficient: Asn1Integer
): Asn1Encodable {

    override fun encodeToTlv() = Asn1.Sequence {
        +prime
        +exponent
        +coefficient
    }

    /**
     * Compares all three integers by value, matching the fields that hashCode combines.
     */
    override fun equals(other: Any?) = other is RsaOtherPrimeInfo &&
            prime == other.prime &&
            exponent == other.exponent &&
            coefficient == other.coefficient

    override fun hashCode(): Int {
        var result = prime.hashCode()
        result = 31 * result + exponent.hashCode()
        result = 31 * result + coefficient.hashCode()
        return result
    }

    companion object : Asn1Serializable<Asn1Sequence, RsaOtherPrimeInfo> {

        override val leadingTags
            = setOf(Asn1Element.Tag.SEQUENCE)

        /**
         * Each next() call consumes one element, so reordering the constructor arguments would
         * mis-assign prime, exponent and coefficient.
         */
        override fun doDecode(src: Asn1Sequence) = src.decodeRethrowing {
            RsaOtherPrimeInfo(
                next().asPrimitive().decodeToAsn1Integer(),
                next().asPrimitive().decodeToAsn1Integer(),
                next().asPrimitive().decodeToAsn1Integer()
            )
        }
    }
}
