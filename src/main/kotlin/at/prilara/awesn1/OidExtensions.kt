package at.prilara.awesn1

/**
 * Populates a map of known OIDs and their human-readable descriptions
 */
fun KnownOIDs.describeAll() {
    // Works through the shared OidMap, whichever KnownOIDs receiver calls it.
    OidMap.initDescriptions()
}

/** The OIDs that this library knows by name. */
object KnownOIDs

/** Human-readable descriptions of OIDs, read as `OidMap[oid]`. */
object OidMap : MutableMap<ObjectIdentifier, String> by java.util.concurrent.ConcurrentHashMap() {
    fun initDescriptions() {
        put(ObjectIdentifier("2.5.29.17"), "subjectAltName")
        put(ObjectIdentifier("2.5.29.18"), "issuerAltName")
        put(ObjectIdentifier("1.2.840.113549.1.1.10"), "RSASSA-PSS")
    }
}
