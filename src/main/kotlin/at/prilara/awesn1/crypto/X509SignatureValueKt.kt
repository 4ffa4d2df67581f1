@file:JvmName("X509SignatureValueKt")

package at.prilara.awesn1.crypto

import at.prilara.awesn1.Asn1Integer
import java.util.concurrent.CancellationException

/**
 * Returns the decoded (r; s) components if and only if the signature value is a valid ECDSA signature.
 * Returns null otherwise.
 */
public fun X509SignatureValue.decodeRsOrNull(): Pair<Asn1Integer.Positive, Asn1Integer.Positive>? = try {
    decodeRS()
} catch (e: Throwable) {
    // fatal errors are not swallowed
    if (e is VirtualMachineError || e is ThreadDeath || e is InterruptedException
        || e is LinkageError || e is CancellationException
    ) throw e
    // Any non-fatal failure, Asn1Exception included, becomes null, so the cause of rejection is
    // not reported.
    null
}
