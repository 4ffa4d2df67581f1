/*
 * Models an RSA public key as two positive ASN.1 integers and converts it to and from a
 * two-element SEQUENCE. Encoding writes the modulus and then the exponent. The companion decoder
 * reads them back in that same order and rejects extra elements. It rethrows JVM-fatal errors and
 * cancellation unchanged and wraps every other failure as Asn1Exception.
 */
package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Encodable
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.Asn1Integer
import at.prilara.awesn1.Asn1Sequence
import at.prilara.awesn1.Asn1StructuralException
import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.encoding.decodeToAsn1Integer
import at.prilara.awesn1.serialization.Asn1Serializable
import kotlinx.serialization.Serializable
import java.util.concurrent.CancellationException

/**
 * RSA public key, consisting of modulus and public exponent, encoded as an ASN.1 SEQUENCE.
 */
@Serializable(with = RsaPublicKeyInfo.Companion::class)
open class RsaPublicKeyInfo(
    val modulus: Asn1Integer.Positive,
    val publicExponent: Asn1Integer.Positive,
) : Asn1Encodable {

    override fun encodeToTlv() = Asn1.Sequence {
        +modulus
        +publicExponent
    }

    override fun equals(other: Any?) =
        other is RsaPublicKeyInfo && modulus == other.modulus && publicExponent == other.publicExponent

    /**
     * Combines the same two fields that equals compares, so equal keys hash alike.
     */
    override fun hashCode() = 31 * modulus.hashCode() + publicExponent.hashCode()


    companion object : Asn1Serializable<Asn1Sequence, RsaPublicKeyInfo> {

        // A SEQUENCE with fewer than two children makes iterator.next() throw, and an integer that
        // does not decode as Positive fails the cast; both failures end up as Asn1Exception.
        override fun doDecode(src: Asn1Sequence) = try {
            val iterator = src.iterator()
            RsaPublicKeyInfo(
                modulus = iterator.next().asPrimitive().decodeToAsn1Integer() as Asn1Integer.Positive,
                publicExponent = iterator.next().asPrimitive().decodeToAsn1Integer() as Asn1Integer.Positive,
            ).also { if (iterator.hasNext()) throw Asn1StructuralException("Trailing data found in ASN.1 structure") }
        } catch (t: Throwable) {
            // fatal errors are passed on unchanged
            if (t is VirtualMachineError || t is ThreadDeath || t is InterruptedException
                || t is LinkageError || t is CancellationException
            ) throw t
            // Asn1Exception subtypes such as Asn1StructuralException pass through unwrapped, so
            // callers keep the specific type.
            if (t is Asn1Exception) throw t else throw Asn1Exception(t.message, t)
        }

        // Decoding is only offered for elements whose tag is SEQUENCE.
        override val leadingTags = setOf(Asn1Element.Tag.SEQUENCE)

    }
}
