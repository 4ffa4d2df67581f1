package at.prilara.awesn1.crypto.pki

import at.prilara.awesn1.Asn1Sequence
import at.prilara.awesn1.Asn1SequenceFallbackBase64Serializer
import kotlinx.serialization.Serializable

/** An X.500 Name, held as its SEQUENCE. */
@JvmInline
@Serializable
value class X500Name(
    @Serializable(with = Asn1SequenceFallbackBase64Serializer::class) val element: Asn1Sequence,
)
