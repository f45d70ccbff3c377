/*
 * Tests the DER classes and X509Utils by round trips: a certificate and the names, keys, integers,
 * times, lengths and OIDs in it are encoded, read back and compared with what the JDK produces or
 * with fixed encodings. One RSA certificate is generated per class in an empty in-memory keystore
 * and serves the certificate tests. The other tests build their values directly, and decode reads
 * only the first value from a byte array.
 */
package com.belbeno.credential.der;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.cert.CertificateGenerator;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.credential.cert.X509Utils;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DerTest {
    private static X509Certificate ms_cert;

    @BeforeAll
    static void createCertificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // load(null) initializes an empty keystore without a file, since a KeyStore must be loaded
        // before it can be used.
        keyStore.load(null);
        ms_cert = (X509Certificate) CertificateGenerator.generateCertificate(keyStore, "changeit".toCharArray(), null,
                "C=US, O=Acme, CN=der", "der.example", 1024, KeyStoreManager.getDateNextYear(), null, CryptoModes.Mode.STANDARD);
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static DerType decode(byte[] bytes) {
        return new DerDecoder(bytes, 0, bytes.length).getNext();
    }

    @Test
    void certificateDecodedAndWrittenAgainIsEqual() throws Exception {
        DerSequence seq = X509Utils.getCertificateSequence(ms_cert);

        assertEquals(ms_cert, X509Utils.getCertificateFromDerSequence(seq));
        Number serial = X509Utils.getCertificateSerialNumber(seq).getNumberValue();
        // The decoded serial is compared through its decimal string, so a Number of any type
        // works.
        assertTrue(X509Utils.areSerialNumbersEqual(ms_cert.getSerialNumber(), new BigInteger(serial.toString())));
        // The issuer is compared after getFixedUpCertName, which gives the form that decodeDerName
        // returns.
        assertEquals(KeyStoreManager.getFixedUpCertName(ms_cert.getIssuerX500Principal().getName()),
                X509Utils.decodeDerName(X509Utils.getCertificateIssuerSequence(seq)));
        DerOid sigAlg = (DerOid) X509Utils.getCertificateSignatureAlgorithm(seq).get(0);
        assertEquals(ms_cert.getSigAlgOID(), sigAlg.getOidString());
    }

    @Test
    void x509UtilsBuildWhatTheJdkReads() throws Exception {
        DerSequence name = X509Utils.createDerName("CN=host, OU=Web, O=Acme, C=US");
        // The DER sequence keeps the string's order with CN first, while the JDK's RFC 2253 form
        // lists the last entry first; decodeDerName gives the original string back.
        assertEquals("C=US,O=Acme,OU=Web,CN=host", new X500Principal(name.getDerEncodedBytes()).getName());
        assertEquals("CN=host, OU=Web, O=Acme, C=US", X509Utils.decodeDerName(name));

        // An encoded RSA public key is a SEQUENCE whose first element is its algorithm identifier,
        // and that element must match getAlgorithmSequence byte for byte.
        DerSequence publicKey = new DerSequence(ms_cert.getPublicKey().getEncoded(), 0);
        assertArrayEquals(publicKey.get(0).getDerEncodedBytes(),
                X509Utils.getAlgorithmSequence(DerSignature.OID_PKEY_RSA).getDerEncodedBytes());

        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(ms_cert.getEncoded());
        // The thumbprint is the SHA-1 of the whole encoded certificate, written as upper-case hex
        // pairs joined by colons.
        assertEquals(HexFormat.ofDelimiter(":").withUpperCase().formatHex(sha1), X509Utils.getThumbprint(ms_cert));
    }

    @Test
    void integersKeepTheirTwosComplementForm() throws Exception {
        // 200 is 0xc8, whose top bit would read as negative, so a 00 byte goes in front; 127 is
        // 0x7f and needs none.
        assertArrayEquals(hex("020200c8"), new DerInteger(200).getDerEncodedBytes());
        assertArrayEquals(hex("02017f"), new DerInteger(127).getDerEncodedBytes());
        // Negative values use the fewest two's complement bytes: -56 fits in 0xc8, but -129 is
        // below -128 and needs ff7f.
        assertArrayEquals(hex("0201c8"), new DerInteger(-56).getDerEncodedBytes());
        assertArrayEquals(hex("0202ff7f"), new DerInteger(-129).getDerEncodedBytes());
        // Zero still takes one content byte, and a BigInteger gets the same leading 00 as an int
        // does.
        assertArrayEquals(hex("020100"), new DerInteger(BigInteger.ZERO).getDerEncodedBytes());
        assertArrayEquals(hex("0202008f"), new DerInteger(BigInteger.valueOf(0x8f)).getDerEncodedBytes());
        // assertEquals compares objects here, so the decoded value must come back as a Long.
        assertEquals(200L, ((DerInteger) decode(hex("020200c8"))).getNumberValue());

        // a serial number whose first byte is 0x80 or more is encoded 00 8x ... and comes back unchanged
        DerSequence seq = X509Utils.getCertificateSequence(ms_cert);
        BigInteger serial = new BigInteger("8123456789abcdef0123456789abcdef", 16);
        ((DerSequence) seq.get(0)).m_contents.set(1, new DerInteger(serial));
        // The signature still covers the old serial; the test only checks that the changed bytes
        // parse and survive a second round trip.
        X509Certificate cert = X509Utils.getCertificateFromDerSequence(seq);
        assertEquals(serial, cert.getSerialNumber());
        assertEquals(cert, X509Utils.getCertificateFromDerSequence(X509Utils.getCertificateSequence(cert)));
    }

    @Test
    void utcTimeIsWrittenAndReadInUtc() throws Exception {
        Calendar newYork = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
        newYork.clear();
        // 15:26:05 in New York on a June day is daylight time, four hours behind UTC, so the
        // encoded time is 19:26:05Z.
        newYork.set(2030, Calendar.JUNE, 1, 15, 26, 5);
        DerUTCTime time = new DerUTCTime(newYork);
        assertEquals("300601192605Z", time.getStringValue());

        TimeZone zone = TimeZone.getDefault();
        // With New York as the default zone, decoding must still read the Z time as UTC; the old
        // default is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            DerUTCTime read = (DerUTCTime) decode(time.getDerEncodedBytes());
            assertEquals(newYork.getTimeInMillis(), DerUTCTime.decodeTimeString("300601192605Z").getTimeInMillis());
            assertEquals("300601192605Z", read.getStringValue());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void longFormLengthsRoundTrip() {
        for (int len : new int[]{200, 300}) {
            // A length of 200 needs one length byte after 0x81 (c8), and 300 needs two after 0x82
            // (012c), so the header is 3 or 4 bytes long.
            byte[] encoded = new DerOctetString(new byte[len], 0, len).getDerEncodedBytes();
            assertEquals(len == 200 ? "0481c8" : "0482012c", HexFormat.of().formatHex(encoded, 0, len == 200 ? 3 : 4));
            assertArrayEquals(encoded, decode(encoded).getDerEncodedBytes());
        }
    }

    @Test
    void oidWithMultiByteArcsRoundTrips() {
        // The first two arcs join as 40*1+2 = 0x2a, while 840 and 113549 each take several
        // base-128 bytes, with the top bit set on all but the last.
        byte[] encoded = new DerOid("1.2.840.113549.1.1.11").getDerEncodedBytes();
        assertArrayEquals(hex("06092a864886f70d01010b"), encoded);
        assertEquals("1.2.840.113549.1.1.11", ((DerOid) decode(encoded)).getOidString());
    }

    @Test
    void printShowsTheNesting() {
        DerSequence seq = new DerSequence();
        seq.add(new DerInteger(1));
        DerSet set = new DerSet();
        set.add(new DerNull());
        seq.add(set);

        // Each nesting level indents by two spaces, and every line, the last one too, ends with
        // the line separator.
        assertEquals(String.join(System.lineSeparator(), "SEQUENCE", "  INTEGER[1]", "  SET", "    NULL", ""),
                decode(seq.getDerEncodedBytes()).toString());
    }

    @Test
    void unknownTagIsRefused() {
        // A value under tag 0x0c with one content byte is expected to be refused with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> decode(hex("0c0141")));
    }
}
