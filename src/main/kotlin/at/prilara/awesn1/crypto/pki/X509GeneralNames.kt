package at.prilara.awesn1.crypto.pki

import at.prilara.awesn1.Asn1Element
import at.prilara.awesn1.Asn1Exception
import at.prilara.awesn1.Asn1StructuralException
import at.prilara.awesn1.ObjectIdentifier
import at.prilara.awesn1.encoding.parse
import at.prilara.awesn1.serialization.DER
import at.prilara.awesn1.serialization.Der
import at.prilara.awesn1.serialization.decodeFromTlv
import kotlinx.serialization.Serializable
import java.util.concurrent.CancellationException

@JvmInline
@Serializable
value class X509GeneralNames(
    val entries: List<X509GeneralName>
) {
    /**
     * Each view is rebuilt from entries on every access, keeps entry order and drops entries of
     * other kinds.
     */
    val dnsNames: List<String> get() = entries.mapNotNull { (it as? X509GeneralName.Dns)?.value }
    val rfc822Names: List<String> get() = entries.mapNotNull { (it as? X509GeneralName.Rfc822)?.value }
    val uris: List<String> get() = entries.mapNotNull { (it as? X509GeneralName.UniformResourceIdentifier)?.value }
    val ipAddresses: List<ByteArray> get() = entries.mapNotNull { (it as? X509GeneralName.IpAddress)?.value }
    val directoryNames: List<X500Name> get() = entries.mapNotNull { (it as? X509GeneralName.Directory)?.value }
    val otherNames: List<X509GeneralName.Other.SemanticValue> get() = entries.mapNotNull { (it as? X509GeneralName.Other)?.value }

    companion object {
        @Throws(Asn1Exception::class)
        fun X509Certificate.findSubjectAltNames(der: Der = DER) = this.tbsCertificate.findSubjectAltNames(der)

        @Throws(Asn1Exception::class)
        fun X509TbsCertificate.findSubjectAltNames(der: Der = DER) = this.extensions?.findSubjectAltNames(der)

        /** Subject alternative name extension (2.5.29.17); non-fatal failures are rethrown as [Asn1Exception]. */
        @Throws(Asn1Exception::class)
        fun List<X509CertificateExtension>.findSubjectAltNames(der: Der = DER): X509GeneralNames? = try {
            findSingle(ObjectIdentifier("2.5.29.17"), der)?.let { X509GeneralNames(it) }
        } catch (e: Throwable) {
            // JVM errors, interruption, linkage failures and coroutine cancellation pass through
            // untouched rather than being reported as encoding problems.
            if (e is VirtualMachineError || e is ThreadDeath || e is InterruptedException ||
                e is LinkageError || e is CancellationException
            ) throw e
            if (e is Asn1Exception) throw e
            // Any other failure, such as a decoding error from the serializer, is wrapped with the
            // original kept as its cause.
            throw Asn1Exception(e.message, e)
        }

        @Throws(Asn1Exception::class)
        fun X509Certificate.findIssuerAltNames(der: Der = DER) = this.tbsCertificate.findIssuerAltNames(der)

        @Throws(Asn1Exception::class)
        fun X509TbsCertificate.findIssuerAltNames(der: Der = DER) = this.extensions?.findIssuerAltNames(der)

        /** Issuer alternative name extension (2.5.29.18); non-fatal failures are rethrown as [Asn1Exception]. */
        @Throws(Asn1Exception::class)
        fun List<X509CertificateExtension>.findIssuerAltNames(der: Der = DER): X509GeneralNames? = try {
            findSingle(ObjectIdentifier("2.5.29.18"), der)?.let { X509GeneralNames(it) }
        } catch (e: Throwable) {
            if (e is VirtualMachineError || e is ThreadDeath || e is InterruptedException ||
                e is LinkageError || e is CancellationException
            ) throw e
            if (e is Asn1Exception) throw e
            throw Asn1Exception(e.message, e)
        }

        private fun List<X509CertificateExtension>.findSingle(oid: ObjectIdentifier, der: Der): List<X509GeneralName>? {
            val matches = this.filter { it.oid == oid }
            if (matches.size > 1) throw Asn1StructuralException("More than one extension with oid $oid found")
            return matches.singleOrNull()?.let {
                // An empty SEQUENCE gives an empty list, not null. Each child TLV is decoded on
                // its own, so one bad entry fails the whole lookup.
                Asn1Element.parse(it.value).asSequence().children.map { child -> der.decodeFromTlv<X509GeneralName>(child) }
            }
        }
    }
}
