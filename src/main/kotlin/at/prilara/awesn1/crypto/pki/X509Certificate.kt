package at.prilara.awesn1.crypto.pki

import at.prilara.awesn1.ObjectIdentifier

/** An X.509 certificate, of which only the TBSCertificate is held. */
class X509Certificate(val tbsCertificate: X509TbsCertificate)

/** A TBSCertificate, of which only the extensions are held; null where it has none. */
class X509TbsCertificate(val extensions: List<X509CertificateExtension>?)

/** An extension; [value] holds the DER bytes of its extnValue. */
class X509CertificateExtension(val oid: ObjectIdentifier, val value: ByteArray)
