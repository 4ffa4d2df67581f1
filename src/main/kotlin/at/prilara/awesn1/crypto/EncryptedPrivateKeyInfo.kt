/*
 * Models an encrypted private key as a two-field ASN.1 SEQUENCE: an algorithm sequence followed by
 * an octet string. It can be turned into a TLV tree and PEM text under the label ENCRYPTED PRIVATE
 * KEY, and read back from them. The instance encodes, and the companion decodes and acts as the
 * serializer, both using the same field order.
 */
package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1PemDecodable
import at.prilara.awesn1.Asn1PemEncodable
import at.prilara.awesn1.Asn1PrimitiveOctetString
import at.prilara.awesn1.Asn1Sequence
import at.prilara.awesn1.decodeRethrowing
import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.serialization.Asn1Serializable
import kotlinx.serialization.Serializable

/**
 * [EncryptedPrivateKeyInfo] ASN.1 structure. Content is not encrypted/decrypted, user will need to do this.
 */
@Serializable(with = EncryptedPrivateKeyInfo.Companion::class)
open class EncryptedPrivateKeyInfo(
    val encryptionAlgorithm: Asn1Sequence,
    val encryptedData: Asn1PrimitiveOctetString
) : Asn1PemEncodable {

    /**
     * The order, algorithm then data, must match doDecode, which reads the elements back by
     * position.
     */
    override fun encodeToTlv() = Asn1.Sequence {
        +encryptionAlgorithm
        +encryptedData
    }

    override fun equals(other: Any?) = this === other ||
            ((other is EncryptedPrivateKeyInfo) &&
                    (encryptionAlgorithm == other.encryptionAlgorithm) &&
                    (encryptedData == other.encryptedData))

    /**
     * Mixes both fields that equals compares, so equal objects always produce the same hash.
     */
    override fun hashCode() = 31 * encryptionAlgorithm.hashCode() + encryptedData.hashCode()


    override val pemLabel: String
        get() = "ENCRYPTED PRIVATE KEY"

    companion object : Asn1PemDecodable<Asn1Sequence, EncryptedPrivateKeyInfo>,
        Asn1Serializable<Asn1Sequence, EncryptedPrivateKeyInfo> {

        const val PEM_LABEL = "ENCRYPTED PRIVATE KEY"

        override val pemLabel: String
            get() = PEM_LABEL

        override val leadingTags
            = setOf(Asn1Element.Tag.SEQUENCE)


        override fun doDecode(src: Asn1Sequence): EncryptedPrivateKeyInfo = src.decodeRethrowing {
            val algorithm = next().asSequence()
            // Only the content bytes of the second element are kept; they are rewrapped as an
            // octet string.
            val encryptedData = Asn1PrimitiveOctetString(next().asPrimitive().content)
            EncryptedPrivateKeyInfo(algorithm, encryptedData)
        }
    }
}
