package at.prilara.awesn1

open class Asn1Exception(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The elements are well-formed, but not in the structure that was expected. */
class Asn1StructuralException(message: String) : Asn1Exception(message)
