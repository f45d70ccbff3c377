/*
 * Builds and reads the DER structures of X.509 certificates with the project's Der* classes.
 * createDerName and decodeDerName convert between "TYPE=value" strings and Name sequences through
 * one shared table of 2.5.4 attribute numbers, so only those thirteen types pass either way. Other
 * helpers build extension, validity, public key and algorithm sequences, pick fields out of a
 * parsed certificate by fixed position, convert between DerSequence, bytes and X509Certificate,
 * compare serial numbers ignoring leading zero bytes and format SHA-1 thumbprints. I/O and
 * encoding failures are rethrown as RuntimeException.
 */
package com.belbeno.credential.cert;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.der.DerBoolean;
import com.belbeno.credential.der.DerDecoder;
import com.belbeno.credential.der.DerInteger;
import com.belbeno.credential.der.DerNull;
import com.belbeno.credential.der.DerOctetString;
import com.belbeno.credential.der.DerOid;
import com.belbeno.credential.der.DerPrintableString;
import com.belbeno.credential.der.DerSequence;
import com.belbeno.credential.der.DerSet;
import com.belbeno.credential.der.DerUTCTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class X509Utils {

    // Private Static Constants
    private static final Logger LOGGER = LoggerFactory.getLogger(X509Utils.class);

    /**
     * Positions inside the TBSCertificate sequence with element 0 taken by the explicit version
     * field, as in the X.509 layout version, serialNumber, signature, issuer; the positions hold
     * only when that version field is present.
     */
    private static final int TBS_SIGNATURE_ALGORITHM_INDEX = 2;
    private static final int TBS_CERT_ISSUER_INDEX = 3;

    private static final int ID_AT_COMMON_NAME = 3;
    private static final int ID_AT_SURNAME = 4;
    private static final int ID_AT_COUNTRY_NAME = 6;
    private static final int ID_AT_LOCALITY_NAME = 7;
    private static final int ID_AT_STATE_NAME = 8;
    private static final int ID_AT_ORGANIZATION_NAME = 10;
    private static final int ID_AT_ORGANIZATION_UNIT_NAME = 11;
    private static final int ID_AT_TITLE = 12;
    private static final int ID_AT_NAME = 41;
    private static final int ID_AT_GIVEN_NAME = 42;
    private static final int ID_AT_INITIALS = 43;
    private static final int ID_AT_GENERATION_QUALIFIER = 44;
    private static final int ID_AT_DN_QUALIFIER = 46;

    // Constructor(s)

    private X509Utils() {
        // Static Class
    }

    // Public Static Methods
    public static DerSequence createDerExtension(String oid, boolean isCritical, byte[] value) {
        DerSequence derSeq = new DerSequence();
        derSeq.add(new DerOid(oid));
        // An Extension is SEQUENCE {extnID, critical BOOLEAN DEFAULT FALSE, extnValue}; DER leaves
        // out a field equal to its default, so a non-critical extension has just two elements.
        if (isCritical) {
            // If it's the default value, we don't need this fields
            derSeq.add(new DerBoolean(true));
        }
        // The whole value array becomes the OCTET STRING; a null value throws NullPointerException
        // at value.length.
        derSeq.add(new DerOctetString(value, 0, value.length));
        return derSeq;
    }

    public static DerSequence createDerPublicKey(PublicKey publicKey) {
        // PublicKey.getEncoded gives the key's standard encoding, which for X.509-format keys is
        // already a SubjectPublicKeyInfo sequence, so it is passed whole, from offset 0, to the
        // DerSequence constructor rather than assembled here.
        byte[] keyBits = publicKey.getEncoded();
        return new DerSequence(keyBits, 0);
    }

    public static DerSequence createDerValidityPeriod(Calendar validFrom, Calendar validTo) {
        DerSequence derValidity = new DerSequence();
        // Order is fixed: validFrom first as notBefore, validTo second as notAfter, both written
        // as UTCTime.
        derValidity.add(new DerUTCTime(validFrom));
        derValidity.add(new DerUTCTime(validTo));
        return derValidity;
    }

    /**
     * Build the DER sequence of an X.509 distinguished name.
     *
     * @param name holds string representation of a X500Name
     */
    public static DerSequence createDerName(String name) {
        DerSequence derName = new DerSequence();

        // The tokenizer picks the separator from the name itself, so "CN=Hello, C=US" and
        // "CN=Hello/C=US" split the same way.
        X509NameTokenizer tok = new X509NameTokenizer(name);
        X509NamePart namePart;
        while ((namePart = tok.nextNamePart()) != null) {
            // Upper-casing lets "cn" or "GivenName" match the cases below.
            String nameType = namePart.getName().toUpperCase();
            String namePiece = namePart.getValue();

            DerSet derNameSet = new DerSet();
            derName.add(derNameSet);

            DerSequence derNameSeq = new DerSequence();
            derNameSet.add(derNameSeq);

            String strNameOid = null;
            switch (nameType) {
                case "CN":
                    strNameOid = "2.5.4." + ID_AT_COMMON_NAME;
                    break;
                case "L":
                    strNameOid = "2.5.4." + ID_AT_LOCALITY_NAME;
                    break;
                case "ST":
                    strNameOid = "2.5.4." + ID_AT_STATE_NAME;
                    break;
                case "O":
                    strNameOid = "2.5.4." + ID_AT_ORGANIZATION_NAME;
                    break;
                case "OU":
                    strNameOid = "2.5.4." + ID_AT_ORGANIZATION_UNIT_NAME;
                    break;
                case "C":
                    strNameOid = "2.5.4." + ID_AT_COUNTRY_NAME;
                    break;
                case "INITIALS":
                    strNameOid = "2.5.4." + ID_AT_INITIALS;
                    break;
                case "GIVENNAME":
                    strNameOid = "2.5.4." + ID_AT_GIVEN_NAME;
                    break;
                case "TITLE":
                    strNameOid = "2.5.4." + ID_AT_TITLE;
                    break;
                case "SN":
                    strNameOid = "2.5.4." + ID_AT_SURNAME;
                    break;
                case "GENERATIONQUALIFIER":
                    strNameOid = "2.5.4." + ID_AT_GENERATION_QUALIFIER;
                    break;
                case "NAME":
                    strNameOid = "2.5.4." + ID_AT_NAME;
                    break;
                case "DNQUALIFIER":
                    strNameOid = "2.5.4." + ID_AT_DN_QUALIFIER;
                    break;
                default:
                    LOGGER.error("{} is not a valid name type", nameType);
            }

            // The default case only logs; this check is what rejects an unknown type, with the
            // whole component in the message.
            if (strNameOid == null) {
                throw new RuntimeException("Invalid distinguished name component: " + nameType + "=" + namePiece);
            }

            derNameSeq.add(new DerOid(strNameOid));
            // decodeDerName expects this same DerPrintableString type at position 1.
            derNameSeq.add(new DerPrintableString(namePiece));
        }

        return derName;
    }

    /**
     * Create DER X.509 certificate sequence
     *
     * @return The cert sequence
     */
    public static DerSequence getCertificateSequence(Certificate cert) {
        // The DER bytes go from offset 0 into DerSequence; an encoding failure is logged and
        // rethrown unchecked.
        try {
            byte[] certBytes = cert.getEncoded();
            return new DerSequence(certBytes, 0);
        } catch (CertificateEncodingException e) {
            LOGGER.error("There was a problem geting the encoded form of this certificate", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieve certificate serial from DER certificate sequence.
     *
     * @param seqCert
     *            DER cert sequence
     *
     * @return the serial number
     */
    public static DerInteger getCertificateSerialNumber(DerSequence seqCert) {
        // Parse to-be-verified cert
        DerSequence seqTbsCert = (DerSequence)seqCert.get(0);

        // Element 0 of the certificate is TBSCertificate, where serialNumber follows the version
        // field at element 1.
        return (DerInteger)seqTbsCert.get(1);
    }

    /**
     * Retrieve certificate issuer DN from DER certificate sequence.
     *
     * @param seqCert
     *            DER cert sequence
     *
     * @return the issuer sequence
     */
    public static DerSequence getCertificateIssuerSequence(DerSequence seqCert) {
        DerSequence seqTbsCert = (DerSequence)seqCert.get(0);
        return (DerSequence)seqTbsCert.get(TBS_CERT_ISSUER_INDEX);
    }

    /**
     * Retrieve certificate signature algorithm from DER certificate sequence.
     *
     * @param seqCert
     *            DER cert sequence
     *
     * @return the signature algorithm sequence
     */
    public static DerSequence getCertificateSignatureAlgorithm(DerSequence seqCert) {
        DerSequence seqTbsCert = (DerSequence)seqCert.get(0);
        return (DerSequence)seqTbsCert.get(TBS_SIGNATURE_ALGORITHM_INDEX);
    }

    /**
     * Get algorithm sequence
     *
     * @param oidAlgorithm
     *            The OID of the algorithm for creating the sequence
     *
     * @return The sequence
     */
    public static DerSequence getAlgorithmSequence(String oidAlgorithm) {
        return getAlgorithmSequence(oidAlgorithm, null);
    }

    /**
     * Get algorithm sequence
     *
     * @param oidAlgorithm
     *            The OID of the algorithm for creating the sequence
     * @param params
     *            The parameters
     *
     * @return The sequence
     */
    public static DerSequence getAlgorithmSequence(String oidAlgorithm, AlgorithmParameters params) {
        DerSequence seq = new DerSequence();
        seq.add(new DerOid(oidAlgorithm));
        // With no parameters an explicit DER NULL is written as the second element rather than
        // leaving it out.
        if (params == null) {
            seq.add(new DerNull());
        } else {
            try {
                // The parameters' encoding is decoded and only its first element is added, so the
                // sequence holds the OID plus one parameter element.
                byte[] encodedParams = params.getEncoded();
                DerDecoder decoder = new DerDecoder(encodedParams, 0, encodedParams.length);
                seq.add(decoder.getNext());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return seq;
    }

    public static boolean areSerialNumbersEqual(BigInteger sn1, BigInteger sn2) {
        // toByteArray gives the minimal two's complement form, which has a leading 0x00 when a
        // positive value's top bit is set; stripping leading zero bytes from both sides lets such
        // forms compare equal. Example: 128 gives {0x00, 0x80}, left with offset 1 and length 1;
        // zero gives {0x00}, left with length 0, so two zeros compare equal.
        byte[] buf1 = sn1.toByteArray();
        int    off1 = 0;
        int    len1 = buf1.length;

        for (int i = 0; i < buf1.length; i++) {
            if (buf1[i] == 0) {
                off1++;
                len1--;
            } else {
                break;
            }
        }

        byte[] buf2 = sn2.toByteArray();
        int    off2 = 0;
        int    len2 = buf2.length;

        for (int i = 0; i < buf2.length; i++) {
            if (buf2[i] == 0) {
                off2++;
                len2--;
            } else {
                break;
            }
        }

        // After stripping, different lengths mean different values without comparing bytes.
        if (len1 != len2) {
            return false;
        }

        // off1 and off2 advance together from their stripped starts.
        for (int i = 0; i < len1; i++) {
            if (buf1[off1++] != buf2[off2++]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decode DER name sequence
     *
     * @param derName
     *            The DER sequence representing X.509 name
     *
     * @return The name
     */
    public static String decodeDerName(DerSequence derName) {
        // Builds a string like CN="Hello", C="US"; only element 0 of each SET is read, so further
        // values in a multi-valued RDN are not included.
        StringBuilder nameBuf = new StringBuilder(derName.getDerEncodedValueLength());
        for (int i = 0; i < derName.size(); i++) {
            DerSet derNameSet = (DerSet)derName.get(i);
            DerSequence derNameSeq = (DerSequence)derNameSet.get(0);

            String strNameOid = ((DerOid)derNameSeq.get(0)).getOidString();

            // Get attribute type
            String attr = null;
            if (strNameOid.startsWith("2.5.4.")) {
                int type = Integer.parseInt(strNameOid.substring(6));
                switch (type) {
                    case ID_AT_COMMON_NAME:
                        attr = "CN";
                        break;
                    case ID_AT_SURNAME:
                        attr = "SN";
                        break;
                    case ID_AT_COUNTRY_NAME:
                        attr = "C";
                        break;
                    case ID_AT_LOCALITY_NAME:
                        attr = "L";
                        break;
                    case ID_AT_STATE_NAME:
                        attr = "ST";
                        break;
                    case ID_AT_ORGANIZATION_NAME:
                        attr = "O";
                        break;
                    case ID_AT_ORGANIZATION_UNIT_NAME:
                        attr = "OU";
                        break;
                    case ID_AT_TITLE:
                        attr = "TITLE";
                        break;
                    case ID_AT_DN_QUALIFIER:
                        attr = "DNQUALIFIER";
                        break;
                    case ID_AT_GENERATION_QUALIFIER:
                        attr = "GENERATIONQUALIFIER";
                        break;
                    case ID_AT_GIVEN_NAME:
                        attr = "GIVENNAME";
                        break;
                    case ID_AT_INITIALS:
                        attr = "INITIALS";
                        break;
                    case ID_AT_NAME:
                        attr = "NAME";
                        break;
                    default:
                        LOGGER.error("{} is not a valid oid; oid is {}", type, strNameOid);
                }
            }

            // An OID outside 2.5.4 and an unlisted arc under it both leave attr null and end in
            // this exception.
            if (attr == null) {
                throw new RuntimeException("Unsupported name component: " + strNameOid);
            }

            String val = ((DerPrintableString)derNameSeq.get(1)).getStringValue();

            if (i > 0) {
                nameBuf.append(", ");
            }

            nameBuf.append(attr);
            // Quoting each value keeps separators inside it part of the value when
            // X509NameTokenizer splits the string again, since it strips the quotes.
            nameBuf.append("=\"");
            nameBuf.append(val);
            nameBuf.append('"');
        }
        // The result takes the same KeyStoreManager.getFixedUpCertName form that
        // X509KeyStoreTrustManager uses to look certificates up by subject.
        return KeyStoreManager.getFixedUpCertName(nameBuf.toString());
    }

    public static X509Certificate getCertificateFromDerSequence(DerSequence seqCert)
        throws CertificateException {
        try {
            // The sequence is written back to bytes, sized to its full encoded length, and
            // reparsed by the CertificateFactory, so DER the factory rejects surfaces as
            // CertificateException.
            ByteArrayOutputStream certOut = new ByteArrayOutputStream(seqCert.getDerEncodedLength());
            seqCert.write(certOut);
            byte[] certBytes = certOut.toByteArray();
            certOut.close();
            return getCertificateFromBytes(certBytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get X.509 certificate from array of bytes
     *
     * @param certBytes
     *            The X.509 certificate bytes
     * @return The cert
     *
     * @throws CertificateException
     *             Unable to parse certificate
     */
    public static X509Certificate getCertificateFromBytes(byte[] certBytes)
        throws CertificateException {
        try {
            ByteArrayInputStream certIn = new ByteArrayInputStream(certBytes);
            // Uses the default provider lookup for "X.509"; the overload below takes the factory
            // from CryptoModes for the given mode instead.
            CertificateFactory certFact = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)certFact.generateCertificate(certIn);
            certIn.close();
            return cert;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get X.509 certificate from array of bytes
     *
     * @param certBytes
     *            The X.509 certificate bytes
     * @param cryptoMode
     *            The crypto mode used to obtain the certificate factory
     * @return The cert
     *
     * @throws CertificateException
     *             Unable to parse certificate
     */
    public static X509Certificate getCertificateFromBytes(byte[] certBytes, CryptoModes.Mode cryptoMode)
        throws CertificateException {
        try {
            ByteArrayInputStream certIn = new ByteArrayInputStream(certBytes);
            CertificateFactory certFact = CryptoModes.getCertificateFactory("X.509", cryptoMode);
            X509Certificate cert = (X509Certificate)certFact.generateCertificate(certIn);
            certIn.close();
            return cert;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the thumbprint for the certificate
     *
     *
     * @param cert
     *            The certificate to get the thumbprint for
     *
     * @return The thumbprint
     *
     * @throws NoSuchAlgorithmException
     *             MessageDigest blew up
     * @throws CertificateEncodingException
     *             Blew up getting the encoding
     */
    public static String getThumbprint(X509Certificate cert)
        throws NoSuchAlgorithmException, CertificateEncodingException {
        // SHA-1 over the certificate's full DER encoding.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        byte[] der = cert.getEncoded();
        messageDigest.update(der);
        byte[] digest = messageDigest.digest();
        char[] hex = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        StringBuilder buf = new StringBuilder(digest.length * 2);
        // Each digest byte becomes two uppercase hex digits joined by colons, e.g. bytes 0xAB,
        // 0x05 give "AB:05"; a 20-byte SHA-1 digest gives 59 characters.
        for (int i = 0; i < digest.length; ++i) {
            if (i > 0) {
                buf.append(':');
            }
            // The masks work on the byte's bits, so negative bytes index correctly: (byte)0xAB is
            // -85, and (-85 & 0xF0) >> 4 is 10, giving 'A'.
            buf.append(hex[(digest[i] & 0xF0) >> 4]);
            buf.append(hex[digest[i] & 0x0F]);
        }
        return buf.toString();

    }

}
