package at.prilara.awesn1.crypto

import at.prilara.awesn1.serialization.Asn1Tag
import kotlinx.serialization.Serializable

/**
 * RSA with PKCS1v15 padding, using an undefined hash algorithm.
 *
 * Use this when the context fully determines the hash algorithm being used.
 *
 * Universal primitive tag 5 is ASN.1 NULL, so these parameters encode with no content.
 */
@Serializable
@Asn1Tag(
    constructed = Asn1Tag.ConstructedBit.PRIMITIVE,
    tagClass = Asn1Tag.Class.UNIVERSAL,
    tagNumber = 5u,
)
object RsaPkcs1PaddingParams : RsaParams
