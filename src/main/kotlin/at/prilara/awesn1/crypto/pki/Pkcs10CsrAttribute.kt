/*
 * Writes an attribute as its OID followed by a SET of the held values, and reads it back from a
 * two-element SEQUENCE.
 */
package at.prilara.awesn1.crypto.pki

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Encodable
import at.prilara.awesn1.Asn1Sequence
import at.prilara.awesn1.Asn1StructuralException
import at.prilara.awesn1.ObjectIdentifier
import at.prilara.awesn1.decodeRethrowing
import at.prilara.awesn1.encoding.Asn1
import at.prilara.awesn1.readOid
import at.prilara.awesn1.serialization.Asn1Serializable
import kotlinx.serialization.Serializable

/** `Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }` */
@Serializable(with = Pkcs10CsrAttribute.Companion::class)
data class Pkcs10CsrAttribute(val oid: ObjectIdentifier, val values: List<Asn1Element>) : Asn1Encodable {

    /**
     * The values go into the SET in list order.
     */
    override fun encodeToTlv() = Asn1.Sequence {
        +oid
        +Asn1Element.structure(Asn1Element.Tag.SET, values)
    }

    companion object : Asn1Serializable<Asn1Sequence, Pkcs10CsrAttribute> {
        override val leadingTags = setOf(Asn1Element.Tag.SEQUENCE)

        /**
         * A missing child makes next() throw, which is reported as Asn1Exception; a third child is
         * refused as trailing data.
         */
        override fun doDecode(src: Asn1Sequence) = src.decodeRethrowing {
            val oid = next().asPrimitive().readOid()
            val values = next()
            if (values.tag != Asn1Element.Tag.SET) throw Asn1StructuralException("Expected the SET of attribute values")
            Pkcs10CsrAttribute(oid, values.asStructure().children)
        }
    }
}
