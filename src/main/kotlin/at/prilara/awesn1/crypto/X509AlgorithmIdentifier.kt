/*
 * Wraps an ASN.1 SEQUENCE as an X.509 AlgorithmIdentifier. Construction checks that the SEQUENCE
 * is non-empty and that its first child reads as an OID. The OID, the optional parameters element
 * and decoded RSASSA-PSS parameters are read lazily from the wrapped element on each access. The
 * getters run through wrapAsAsn1Exception, so callers see only Asn1Exception or fatal throwables.
 */
package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.Asn1Primitive
import at.prilara.awesn1.Asn1Sequence
import at.prilara.awesn1.Asn1SequenceFallbackBase64Serializer
import at.prilara.awesn1.Identifiable
import at.prilara.awesn1.ObjectIdentifier
import at.prilara.awesn1.readOid
import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.serialization.DER
import at.prilara.awesn1.serialization.decodeFromTlv
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline
import java.util.concurrent.CancellationException

/**
 * Algorithm identifier for X.509 domain structures
 * `AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY DEFINED BY algorithm OPTIONAL }`
 */
@JvmInline
@Serializable
public value class X509AlgorithmIdentifier(
    @Serializable(with = Asn1SequenceFallbackBase64Serializer::class) public val element: Asn1Sequence,
) : Identifiable {
    /**
     * Reading oid here makes construction fail at once when the first child is not an OID
     * primitive; the value itself is discarded.
     */
    init {
        require(element.children.isNotEmpty()) { "AlgorithmIdentifier must not be an empty SEQUENCE" }
        @Suppress("DEPRECATION")
        oid
    }

    /**
     * The OID goes first, then each parameter in list order. An empty list gives a one-child
     * SEQUENCE, which parameters reports as null.
     */
    public constructor(
        oid: ObjectIdentifier,
        parameters: List<Asn1Element>,
    ) : this(Asn1.Sequence {
        +oid
        parameters.forEach { +it }
    })

    override val oid: ObjectIdentifier
        get() = wrapAsAsn1Exception {
            // A first child that is not a primitive becomes null, and so ends in the no-OID
            // exception.
            element.asSequence().children.firstOrNull()?.let {
                (it as? Asn1Primitive)?.readOid()
            } ?: throw Asn1Exception("AlgorithmIdentifier has no OID: $element")
        }

    public val parameters: Asn1Element?
        get() = when (element.children.size) {
            1 -> null
            2 -> element.children[1]
            else -> throw Asn1Exception("AlgorithmIdentifier has ${element.children.size} children")
        }

    public val rsaSsaPssParams: RsaSsaPssParams?
        get() = wrapAsAsn1Exception {
            // Other OIDs give null rather than an error. For the PSS OID, missing parameters
            // throw, and present ones must be a SEQUENCE that DER-decodes as RsaSsaPssParams.
            if (oid != RsaSsaPssParams.RSA_SSA_PSS_OID)
                null
            else parameters?.asSequence()?.let { DER.decodeFromTlv<RsaSsaPssParams>(it) }
                ?: throw Asn1Exception("RSASSA-PSS AlgorithmIdentifier has no parameters")
        }

    override fun toString(): String {
        // Falls back to the raw element when oid or parameters throws, so even a three-child
        // identifier can be printed.
        return try {
            "AlgorithmIdentifier(oid=$oid, parameters=$parameters, (raw=$element))"
        } catch (e: Throwable) {
            e.rethrowIfFatal()
            "Invalid AlgorithmIdentifier(raw=$element)"
        }
    }

    /**
     * Hashing and equality depend only on the wrapped element, keeping the two consistent.
     */
    override fun hashCode(): Int = element.hashCode()
    override fun equals(other: Any?): Boolean {
        if (other !is X509AlgorithmIdentifier) return false
        if (element != other.element) return false
        return true
    }
}

/** Rethrows this throwable if it is one that must never be caught. */
private fun Throwable.rethrowIfFatal() {
    if (this is VirtualMachineError || this is ThreadDeath || this is InterruptedException
        || this is LinkageError || this is CancellationException
    ) throw this
}

/**
 * Runs [block]; fatal throwables and [Asn1Exception]s are rethrown as they are,
 * any other throwable is wrapped into an [Asn1Exception].
 */
private inline fun <R> wrapAsAsn1Exception(block: () -> R): R =
    try {
        block()
    } catch (e: Throwable) {
        e.rethrowIfFatal()
        // An existing Asn1Exception passes through unchanged instead of being nested inside
        // another one.
        if (e is Asn1Exception) throw e
        throw Asn1Exception(e.message, e)
    }
