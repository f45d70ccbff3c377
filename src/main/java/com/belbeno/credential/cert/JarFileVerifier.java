package com.belbeno.credential.cert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Helper class for verification of JAR files.
 */
public class JarFileVerifier
{

    private final Set<Long> m_certFingerprints;

    public JarFileVerifier(long certFingerprint)
    {
        m_certFingerprints = new HashSet<>();
        m_certFingerprints.add(certFingerprint);
    }

    public JarFileVerifier(Set<Long> certFingerprints)
    {
        m_certFingerprints = certFingerprints;
    }


    public void verifyAllFilesInJar(File file) throws InvalidCertificateException, IOException
    {
        try (JarFile jf = new JarFile(file, true))
        {
            verifyAllFilesInJar(jf);
        }
    }

    public void verifyAllFilesInJar(JarFile jarFile) throws InvalidCertificateException, IOException
    {

        // a signed jar must have a manifest
        Manifest man = jarFile.getManifest();
        if (man == null)
        {
            throw new InvalidCertificateException("No Manifest");
        }

        List<JarEntry> eVec = new ArrayList<>();
        Enumeration<JarEntry> entries = jarFile.entries();

        // Ensure that all the entries' signatures verify correctly
        while (entries.hasMoreElements())
        {
            JarEntry entry = entries.nextElement();

            // skip META-INF entries other than the manifest
            if (entry.getName().equals("META-INF/MANIFEST.MF") || !entry.getName().startsWith("META-INF"))
            {
                eVec.add(entry);
                try
                {
                    readEntry(jarFile, entry);
                }
                catch (SecurityException se)
                {
                    throw new InvalidCertificateException(INVALID_CERTIFICATE_ERROR + entry.getName(), se);
                }
            }
        }
        for (JarEntry entry : eVec)
        {
            verifyEntry(entry);
        }
    }

    /**
     * Verifies one JarEntry. Check also that the certificate is any of our certificates by comparing the fingerprint.
     *
     * @param entry
     */
    private void verifyEntry(JarEntry entry) throws InvalidCertificateException
    {
        if (entry.isDirectory())
        {
            return;
        }
        boolean signed = false;
        Certificate[] certs = entry.getCertificates();
        for (int i = 0; certs != null && i < certs.length; i++)
        {
            Certificate cert = certs[i];

            if (!(cert instanceof X509Certificate))
            {
                throw new InvalidCertificateException(INVALID_CERTIFICATE_ERROR + entry.getName());
            }
            PublicKey publicKey = cert.getPublicKey();
            if (!(publicKey instanceof RSAPublicKey))
            {
                throw new InvalidCertificateException(INVALID_CERTIFICATE_ERROR + entry.getName());
            }
            
            long fingerprint;
            try
            {
                fingerprint = getRSAPublicKeyFingerprint((RSAPublicKey) publicKey);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new InvalidCertificateException(INVALID_CERTIFICATE_ERROR + entry.getName(), e);
            }
            // The entry is signed if any certificate matches a known fingerprint
            if (m_certFingerprints.contains(fingerprint))
            {
                signed = true;
            }
        }
        
        if (!signed)
        {
            throw new InvalidCertificateException(INVALID_CERTIFICATE_ERROR + entry.getName());
        }
    }

    private static final int BUFFER_SIZE = 8192;
    private static final int BYTES_PER_LONG = Long.SIZE / Byte.SIZE;
    private static final int BITS_PER_BYTE = Byte.SIZE;

    protected static long bytesToLong(byte[] byteArray, int offset)
    {
        if (byteArray.length - offset < BYTES_PER_LONG)
        {
            throw new IllegalArgumentException("invalid offset: " + offset);
        }
        int high = (byteArray[offset] << 3 * BITS_PER_BYTE) + ((byteArray[offset + 1] & 0xff) << 2 * BITS_PER_BYTE) + ((byteArray[offset + 2] & 0xff) << BITS_PER_BYTE) + (byteArray[offset + 3] & 0xff);
        int low = (byteArray[offset + 4] << 3 * BITS_PER_BYTE) + ((byteArray[offset + 5] & 0xff) << 2 * BITS_PER_BYTE) + ((byteArray[offset + 6] & 0xff) << BITS_PER_BYTE) + (byteArray[offset + 7] & 0xff);
        return ((long) high << 4 * BITS_PER_BYTE) + (low & 0xffffffffL);
    }


    private static final String INVALID_CERTIFICATE_ERROR = "Invalid certificate for entry ";

    /**
     * @param rsapk supplied RSAPublicKey instance
     * @return last 8 Bytes of MD5 digest of RSAPublicKey
     * @throws java.security.NoSuchAlgorithmException if used java platform does not support MD5 digest algorithm
     */
    public static long getRSAPublicKeyFingerprint(RSAPublicKey rsapk) throws NoSuchAlgorithmException
    {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(rsapk.getEncoded());
        return bytesToLong(digest, digest.length - BYTES_PER_LONG);
    }
    /**
     * read the whole entry so that its signature is verified and its certificates become available
     * @param jarFile - supplied JarFile instance
     * @param entry - supplied JarEntry instance
     * @throws IOException if something goes wrong while copying data
     */
    private void readEntry(JarFile jarFile, JarEntry entry) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); 
        try (InputStream in = jarFile.getInputStream(entry))
        {
            pipeStream(in, out);
        }
    }

    /**
     * pipe given source input stream to given destination output stream
     * @param inputStream source
     * @param out destination
     * @return number of bytes piped while whole stream has been read
     * @throws IOException if an I/O error occurs while reading or writing
     */
    private static long pipeStream(InputStream inputStream, OutputStream out) throws IOException
    {
        Objects.requireNonNull(inputStream, "input stream cannot be null");
        Objects.requireNonNull(out, "output stream cannot be null");

        byte[] buf = new byte[BUFFER_SIZE];
        long bytesWritten = 0;
        while (true)
        {
            int read = inputStream.read(buf);
            if (read < 0)
            {
                // End of the input stream
                break;
            }
            else
            {
                out.write(buf, 0, read);
                bytesWritten += read;
            }
        }
        out.flush();
        return bytesWritten;
    }
}
