/*
 * Carries kotlinx.serialization values to and from element trees. The encoder opens a child
 * encoder for each class or list, and that child's endStructure wraps what it collected in a
 * SEQUENCE and emits it to its parent, so the root ends up holding the top-level element. The
 * decoder gives each structure a fresh decoder over its SEQUENCE's children. Asn1Tag annotations
 * are applied on encode and compared on decode, so both sides must read the same annotations.
 */
package at.prilara.awesn1.serialization

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Primitive
import at.prilara.awesn1.Asn1Structure
import at.prilara.awesn1.encoding.parse
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.findPolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.internal.AbstractPolymorphicSerializer
import kotlinx.serialization.modules.SerializersModule
import java.math.BigInteger

/** Collects the elements that it is given; a structure hands its own element on to its [parent]. */
@OptIn(InternalSerializationApi::class)
internal class DerEncoder(
    override val serializersModule: SerializersModule,
    private val parent: DerEncoder?,
) : AbstractEncoder() {
    val children = mutableListOf<Asn1Element>()
    /**
     * Set by encodeElement for the next property. The next emit applies it and clears it, and it
     * waits here while a child encoder builds a nested structure.
     */
    private var propertyTag: Asn1Tag? = null

    fun emit(element: Asn1Element, classTag: Asn1Tag? = null) {
        // The class tag goes first, then the property tag. An INTEGER with @Asn1Tag(1) becomes 81,
        // and a SEQUENCE with @Asn1Tag(0) keeps its constructed bit and becomes A0.
        children += element.retagged(classTag).retagged(propertyTag)
        propertyTag = null
    }

    override fun encodeElement(descriptor: SerialDescriptor, index: Int): Boolean {
        propertyTag = descriptor.getElementAnnotations(index).asn1Tag()
        return true
    }

    override fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) {
        @Suppress("UNCHECKED_CAST")
        if (serializer is AbstractPolymorphicSerializer<*>)
            // The subclass is encoded directly with no type name, so on decoding only its tag
            // tells which subclass it is.
            encodeSerializableValue((serializer as AbstractPolymorphicSerializer<Any>).findPolymorphicSerializer(this, value!!), value)
        else super.encodeSerializableValue(serializer, value)
    }

    override fun beginStructure(descriptor: SerialDescriptor) = DerEncoder(serializersModule, this)

    override fun endStructure(descriptor: SerialDescriptor) =
        parent!!.emit(Asn1Element.structure(Asn1Element.Tag.SEQUENCE, children), descriptor.annotations.asn1Tag())

    override fun encodeNull() {
        // A null property writes nothing; clearing the tag keeps it from landing on the next
        // element.
        propertyTag = null
    }

    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = emit(
        Asn1Primitive(Asn1Element.Tag.ENUMERATED, BigInteger.valueOf(index.toLong()).toByteArray()),
        enumDescriptor.annotations.asn1Tag()
    )

    /**
     * Int 300 becomes 02 02 01 2C and true becomes 01 01 FF; other kinds, such as floating point,
     * throw.
     */
    override fun encodeValue(value: Any) = emit(
        when (value) {
            is Boolean -> Asn1Primitive(Asn1Element.Tag.BOOLEAN, byteArrayOf(if (value) -1 else 0))
            is Byte, is Short, is Int, is Long ->
                Asn1Primitive(Asn1Element.Tag.INTEGER, BigInteger.valueOf((value as Number).toLong()).toByteArray())
            is String -> Asn1Primitive(Asn1Element.Tag.UTF8_STRING, value.encodeToByteArray())
            else -> throw SerializationException("${value::class} is not supported by DER")
        }
    )

    /**
     * Only the first octet changes, which works because tags are one octet; the bytes are then
     * parsed again to get an element with the new tag.
     */
    private fun Asn1Element.retagged(tag: Asn1Tag?) =
        if (tag == null) this else Asn1Element.parse(derEncoded.copyOf().also { it[0] = this.tag.with(tag).encoded.toByte() })
}

/** Reads the [elements] in order, checking each element's tag against the one that is expected. */
@OptIn(InternalSerializationApi::class)
internal class DerDecoder(
    override val serializersModule: SerializersModule,
    private val elements: List<Asn1Element>,
) : AbstractDecoder() {
    private var position = 0
    private var index = 0
    private var propertyTag: Asn1Tag? = null

    fun decodeElement() = elements.getOrNull(position++) ?: throw SerializationException("Missing ASN.1 element")

    private fun take(ownTag: Asn1Element.Tag, classTag: Asn1Tag? = null): Asn1Element {
        // The property tag applies last, so an Int property with @Asn1Tag(2) expects 82.
        val expected = ownTag.with(classTag).with(propertyTag)
        val element = decodeElement()
        if (element.tag != expected) throw SerializationException("Expected tag $expected, found ${element.tag}")
        return element
    }

    private fun integer() = BigInteger(take(Asn1Element.Tag.INTEGER).asPrimitive().content)

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        if (descriptor.kind == StructureKind.LIST)
            return if (position < elements.size) index++ else CompositeDecoder.DECODE_DONE
        while (index < descriptor.elementsCount) {
            val i = index++
            propertyTag = descriptor.getElementAnnotations(i).asn1Tag()
            val next = elements.getOrNull(position)
            // An element is taken when applying the property tag leaves its tag unchanged;
            // otherwise an optional property is skipped and keeps its default. With @Asn1Tag(0)
            // and a next tag of 02, the tag becomes 80, so the property is skipped. An untagged
            // optional property takes any next element.
            if (next != null && next.tag.with(propertyTag) == next.tag || !descriptor.isElementOptional(i)) return i
        }
        if (position < elements.size) throw SerializationException("Trailing data in ${descriptor.serialName}")
        return CompositeDecoder.DECODE_DONE
    }

    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T {
        if (deserializer !is AbstractPolymorphicSerializer<*>) return super.decodeSerializableValue(deserializer)
        val tag = elements.getOrNull(position)?.tag
        val subclasses = deserializer.descriptor.getElementDescriptor(1)
        val name = (0 until subclasses.elementsCount).firstOrNull {
            // A subclass matches when its class tag applied to SEQUENCE equals the next element's
            // tag, so an untagged subclass matches 30. The element stays in place for the chosen
            // serializer to read.
            Asn1Element.Tag.SEQUENCE.with(subclasses.getElementDescriptor(it).annotations.asn1Tag()) == tag
        }?.let { subclasses.getElementName(it) }
            ?: throw SerializationException("No subclass of ${deserializer.descriptor.serialName} has the tag $tag")
        @Suppress("UNCHECKED_CAST")
        return decodeSerializableValue(deserializer.findPolymorphicSerializer(this, name) as DeserializationStrategy<T>)
    }

    /**
     * A primitive with the expected tag yields an empty child list.
     */
    override fun beginStructure(descriptor: SerialDescriptor) = DerDecoder(
        serializersModule,
        (take(Asn1Element.Tag.SEQUENCE, descriptor.annotations.asn1Tag()) as? Asn1Structure)?.children.orEmpty()
    )

    /**
     * This uses the same test as decodeElementIndex: false when no element is left or the next one
     * lacks the property's tag.
     */
    override fun decodeNotNullMark() = elements.getOrNull(position)?.let { it.tag.with(propertyTag) == it.tag } ?: false

    override fun decodeEnum(enumDescriptor: SerialDescriptor) =
        BigInteger(take(Asn1Element.Tag.ENUMERATED, enumDescriptor.annotations.asn1Tag()).asPrimitive().content).intValueExact()

    override fun decodeBoolean() = take(Asn1Element.Tag.BOOLEAN).asPrimitive().content.single() != 0.toByte()
    /**
     * Exact narrowing throws ArithmeticException when the number does not fit, such as 300 into a
     * Byte.
     */
    override fun decodeByte() = integer().byteValueExact()
    override fun decodeShort() = integer().shortValueExact()
    override fun decodeInt() = integer().intValueExact()
    override fun decodeLong() = integer().longValueExact()
    override fun decodeString() = take(Asn1Element.Tag.UTF8_STRING).asPrimitive().content.decodeToString()
}
