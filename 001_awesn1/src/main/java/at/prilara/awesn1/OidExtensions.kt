package at.prilara.awesn1

/**
 * Populates a map of known OIDs and their human-readable descriptions
 */
fun KnownOIDs.describeAll() {
    // Works through the shared OidMap, whichever KnownOIDs receiver calls it.
    OidMap.initDescriptions()
}
