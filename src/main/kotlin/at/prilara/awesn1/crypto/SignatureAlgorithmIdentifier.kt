/*
 * Pairs an algorithm OID with any number of raw ASN.1 elements and serializes them as a SEQUENCE
 * holding the OID followed by the parameters in list order. Decoding takes the first child as the
 * OID and keeps every remaining child as a parameter, so a decode followed by an encode preserves
 * all of them. Errors follow the same rethrow-or-wrap scheme as the other decoders: fatal errors
 * and cancellation pass through, and everything else becomes Asn1Exception.
 */
package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Encodable
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.Asn1Sequence
import at.prilara.awesn1.Asn1StructuralException
import at.prilara.awesn1.Identifiable
import at.prilara.awesn1.ObjectIdentifier
import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.readOid
import at.prilara.awesn1.serialization.Asn1Serializable
import kotlinx.serialization.Serializable
import java.util.concurrent.CancellationException

/**
 * Algorithm identifier: an OID followed by optional raw parameters, encoded as an ASN.1 SEQUENCE.
 * */
@Serializable(with = SignatureAlgorithmIdentifier.Companion::class)
open class SignatureAlgorithmIdentifier(
    override val oid: ObjectIdentifier,
    open val parameters: List<Asn1Element> = emptyList()
) : Identifiable, Asn1Encodable {

    override fun encodeToTlv() = Asn1.Sequence {
        +oid
        // An empty parameter list yields a SEQUENCE containing only the OID.
        for (it in parameters) +it
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignatureAlgorithmIdentifier) return false
        // Parameter lists are compared element by element, so the same OID with different
        // parameters is not equal.
        return oid == other.oid && parameters == other.parameters
    }

    override fun hashCode() = 31 * oid.hashCode() + parameters.hashCode()

    /**
     * Parameters are omitted here, so two unequal identifiers can print identically.
     */
    override fun toString() = "SignatureAlgorithmIdentifier($oid)"

    companion object : Asn1Serializable<Asn1Sequence, SignatureAlgorithmIdentifier> {

        /**
         * An empty SEQUENCE, or a first child that is not a primitive OID, throws inside the try
         * block and surfaces as Asn1Exception.
         */
        override fun doDecode(src: Asn1Sequence) = try {
            val iterator = src.iterator()
            SignatureAlgorithmIdentifier(
                oid = iterator.next().asPrimitive().readOid(),
                parameters = buildList { while (iterator.hasNext()) add(iterator.next()) },
            ).also { if (iterator.hasNext()) throw Asn1StructuralException("Trailing data found in ASN.1 structure") }
        }catch (t: Throwable) {
            // fatal errors are passed on unchanged
            if (t is VirtualMachineError || t is ThreadDeath || t is InterruptedException
                || t is LinkageError || t is CancellationException
            ) throw t
            if (t is Asn1Exception) throw t else throw Asn1Exception(t.message, t)
        }

        override val leadingTags = setOf(Asn1Element.Tag.SEQUENCE)

    }
}
