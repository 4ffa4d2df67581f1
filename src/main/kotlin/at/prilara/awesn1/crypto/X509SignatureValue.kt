@file:JvmName("X509SignatureValueKt")

package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1BitString
import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.Asn1Integer
import at.prilara.awesn1.Asn1StructuralException
import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.encoding.decodeToAsn1Integer
import at.prilara.awesn1.encoding.parse
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class X509SignatureValue(public val rawBitString: Asn1BitString) {

    init {
        // Rejecting padding bits makes every byte of the BIT STRING part of the signature, so
        // rawBytes carries exactly the signature.
        if (rawBitString.numPaddingBits != 0) throw Asn1Exception("The signature value must not have padding bits")
    }

    /**
     * Interprets [rawBytes] as a signature value to be encoded in an ASN.1 BIT STRING.
     */
    public constructor(rawBytes: ByteArray) : this(Asn1BitString(rawBytes))

    /** The bit-carrying bytes of the [rawBitString] */
    public val rawBytes: ByteArray get() = rawBitString.bitCarryingBytes

    /**
     * Decodes this signature value into [r, s] components of an ECDSA signature.
     */
    public fun decodeRS(): Pair<Asn1Integer.Positive, Asn1Integer.Positive> = try {
        Asn1Element.parse(rawBytes)
            .asSequence()
            .iterator()
            .run {
                // A negative integer fails the cast to Positive, and fewer than two elements make
                // next() throw; both surface as Asn1Exception below.
                val rs = next().asPrimitive().decodeToAsn1Integer() as Asn1Integer.Positive to
                    next().asPrimitive().decodeToAsn1Integer() as Asn1Integer.Positive
                // A third element means the value is not an (r, s) pair.
                if (hasNext())
                    throw Asn1StructuralException("Trailing data found in ASN.1 structure")
                rs
            }
    } catch (e: Throwable) {
        // fatal errors are passed on as they are, anything else surfaces as Asn1Exception
        if (e is VirtualMachineError || e is ThreadDeath || e is InterruptedException
            || e is LinkageError || e is CancellationException
        ) throw e
        // Existing Asn1Exceptions are rethrown unchanged rather than wrapped a second time.
        throw if (e is Asn1Exception) e else Asn1Exception(e.message, e)
    }

    public companion object {
        /**
         * Encodes the [r] and [s] components of an ECDSA signature to an ASN.1 BIT STRING.
         */
        public fun fromRS(
            r: Asn1Integer.Positive,
            s: Asn1Integer.Positive
        ): X509SignatureValue = X509SignatureValue(Asn1.Sequence { +r; +s }.derEncoded)
    }
}

/**
 * Returns the decoded (r; s) components if and only if the signature value is a valid ECDSA signature.
 * Returns null otherwise.
 */
public fun X509SignatureValue.decodeRsOrNull(): Pair<Asn1Integer.Positive, Asn1Integer.Positive>? = try {
    decodeRS()
} catch (e: Throwable) {
    // fatal errors are not swallowed
    if (e is VirtualMachineError || e is ThreadDeath || e is InterruptedException
        || e is LinkageError || e is CancellationException
    ) throw e
    // Any non-fatal failure, Asn1Exception included, becomes null, so the cause of rejection is
    // not reported.
    null
}
