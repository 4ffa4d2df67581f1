package at.prilara.awesn1.serialization

import at.prilara.awesn1.Asn1Element
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialInfo

/** Implicit tagging: the element is written with this class and number in place of its own. */
@OptIn(ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class Asn1Tag(
    val tagNumber: UInt,
    val tagClass: Class = Class.CONTEXT_SPECIFIC,
    val constructed: ConstructedBit = ConstructedBit.KEEP,
) {
    enum class Class { UNIVERSAL, APPLICATION, CONTEXT_SPECIFIC, PRIVATE }

    /** [KEEP] keeps the constructed bit of the element's own encoding. */
    enum class ConstructedBit { PRIMITIVE, CONSTRUCTED, KEEP }
}

internal fun List<Annotation>.asn1Tag() = filterIsInstance<Asn1Tag>().firstOrNull()

/** This tag under [tag], or this tag itself where [tag] is null. */
internal fun Asn1Element.Tag.with(tag: Asn1Tag?): Asn1Element.Tag {
    if (tag == null) return this
    require(tag.tagNumber < 31u) { "Tag numbers above 30 are not supported" }
    val constructed = when (tag.constructed) {
        Asn1Tag.ConstructedBit.PRIMITIVE -> 0
        Asn1Tag.ConstructedBit.CONSTRUCTED -> 0x20
        Asn1Tag.ConstructedBit.KEEP -> encoded and 0x20
    }
    return Asn1Element.Tag(tag.tagClass.ordinal shl 6 or constructed or tag.tagNumber.toInt())
}
