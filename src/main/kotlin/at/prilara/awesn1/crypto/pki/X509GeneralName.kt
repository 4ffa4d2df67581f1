/*
 * Maps six GeneralName choices to and from their context-specific tags. Text choices hold the
 * element content as UTF-8, and the IP address choice holds the raw content octets. The directory
 * and other-name choices wrap an inner element in an explicit constructed tag. The companion's tag
 * constants drive both encodeToTlv and doDecode, so a new choice needs a constant, a leadingTags
 * entry and a branch in each.
 */
package at.prilara.awesn1.crypto.pki

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Encodable
import at.prilara.awesn1.Asn1Primitive
import at.prilara.awesn1.ObjectIdentifier
import at.prilara.awesn1.readOid
import at.prilara.awesn1.serialization.Asn1Serializable
import kotlinx.serialization.Serializable

/** A GeneralName of RFC 5280, section 4.2.1.6, of the choices that this library reads. */
@Serializable(with = X509GeneralName.Companion::class)
sealed class X509GeneralName : Asn1Encodable {
    data class Rfc822(val value: String) : X509GeneralName()
    data class Dns(val value: String) : X509GeneralName()
    data class UniformResourceIdentifier(val value: String) : X509GeneralName()
    class IpAddress(val value: ByteArray) : X509GeneralName()
    data class Directory(val value: X500Name) : X509GeneralName()

    data class Other(val value: SemanticValue) : X509GeneralName() {
        /** The otherName's type-id and the element of its value. */
        data class SemanticValue(val typeId: ObjectIdentifier, val value: Asn1Element)
    }

    /**
     * An otherName is [0] around the type-id and a second [0] holding the value; the same tag
     * serves as the inner explicit wrapper.
     */
    override fun encodeToTlv(): Asn1Element = when (this) {
        is Other -> Asn1Element.structure(
            OTHER, listOf(value.typeId.encodeToTlv(), Asn1Element.structure(OTHER, listOf(value.value)))
        )
        is Rfc822 -> Asn1Primitive(RFC822, value.encodeToByteArray())
        is Dns -> Asn1Primitive(DNS, value.encodeToByteArray())
        is Directory -> Asn1Element.structure(DIRECTORY, listOf(value.element))
        is UniformResourceIdentifier -> Asn1Primitive(URI, value.encodeToByteArray())
        is IpAddress -> Asn1Primitive(IP_ADDRESS, value)
    }

    companion object : Asn1Serializable<Asn1Element, X509GeneralName> {
        /**
         * A0 and A4 have the constructed bit set; the others are the primitive context tags [1],
         * [2], [6] and [7].
         */
        private val OTHER = Asn1Element.Tag(0xA0)
        private val RFC822 = Asn1Element.Tag(0x81)
        private val DNS = Asn1Element.Tag(0x82)
        private val DIRECTORY = Asn1Element.Tag(0xA4)
        private val URI = Asn1Element.Tag(0x86)
        private val IP_ADDRESS = Asn1Element.Tag(0x87)

        override val leadingTags = setOf(OTHER, RFC822, DNS, DIRECTORY, URI, IP_ADDRESS)

        override fun doDecode(src: Asn1Element): X509GeneralName = when (src.tag) {
            // Only the first two children are read: the OID, and the explicit wrapper, which must
            // hold exactly one element.
            OTHER -> src.asStructure().children.let {
                Other(Other.SemanticValue(it[0].asPrimitive().readOid(), it[1].asStructure().children.single()))
            }
            RFC822 -> Rfc822(src.asPrimitive().content.decodeToString())
            DNS -> Dns(src.asPrimitive().content.decodeToString())
            DIRECTORY -> Directory(X500Name(src.asStructure().children.single().asSequence()))
            URI -> UniformResourceIdentifier(src.asPrimitive().content.decodeToString())
            else -> IpAddress(src.asPrimitive().content)
        }
    }
}
