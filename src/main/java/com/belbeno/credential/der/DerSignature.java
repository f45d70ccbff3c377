/*
 * Signs or verifies data with java.security.Signature, choosing the algorithm from a signature
 * OID. The signing constructor and sign() produce two DER elements: a SEQUENCE holding the OID and
 * a BIT STRING holding the signature. The verifying constructor decodes those same two elements
 * when they sit back to back in a buffer. In either mode the signed bytes go through update()
 * before the single closing call to sign() or verify().
 */
package com.belbeno.credential.der;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class DerSignature
{
    public static final String OID_SIG_RSA_MD5_SMIME    = "1.2.840.113549.2.5";

    public static final String OID_SIG_RSA_SHA1         = "1.2.840.113549.1.1.5";

    public static final String OID_SIG_RSA_SHA256       = "1.2.840.113549.1.1.11";

    public static final String OID_SIG_RSA_SHA384       = "1.2.840.113549.1.1.12";

    public static final String OID_SIG_RSA_SHA512       = "1.2.840.113549.1.1.13";


    public static final String OID_PKEY_DSA  = "1.2.840.10040.4.1";

    public static final String OID_PKEY_DH   = "1.2.840.10046.2.1";

    public static final String OID_PKEY_RSA  = "1.2.840.113549.1.1.1";


    /**
     * m_signer is initialised for signing or for verifying depending on which constructor ran;
     * m_signature is set only by the verifying constructor, which is the one that makes verify()
     * meaningful.
     */
    private Signature m_signer;
    private String m_signatureAlgorithmOid;
    private byte[] m_signature;
    
    public DerSignature(String signatureAlgorithmOid, PrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeyException
    {
        m_signatureAlgorithmOid=signatureAlgorithmOid;
        
        String javaAlgName  = signatureOidToJavaAlgorithm(signatureAlgorithmOid);
        
        m_signer = Signature.getInstance(javaAlgName);
        m_signer.initSign(privateKey);
    }
    
    /**
     * Expects the algorithm SEQUENCE at off, immediately followed by the BIT STRING; if the
     * SEQUENCE's first child is not a DerOid, the cast throws ClassCastException.
     */
    public DerSignature(byte[] buf, int off, PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException
    {
        DerType[] derSig = decode(buf,off);
        m_signatureAlgorithmOid= ((DerOid)((DerSequence)derSig[0]).get(0)).getOidString();
        
        String javaAlgName= signatureOidToJavaAlgorithm(m_signatureAlgorithmOid);
        m_signer = Signature.getInstance(javaAlgName);
        m_signature=((DerBitString)derSig[1]).getBytes();

        m_signer.initVerify(publicKey);
    }

    public static DerSequence createDerSignatureAlgorithmOid(String signatureAlgorithmOid)
    {
        DerSequence derSig = new DerSequence();
        derSig.add(new DerOid(signatureAlgorithmOid));

        return derSig;
    }
    
    public void update(byte[] buf, int off, int len) throws SignatureException
    {
        m_signer.update(buf,off,len);
    }
    public DerType[] sign() throws SignatureException
    {
        DerType[] ret = new DerType[2];
        ret[0] = createDerSignatureAlgorithmOid(m_signatureAlgorithmOid);
        byte[] sig = m_signer.sign();
        ret[1] = new DerBitString(sig,0,sig.length,(byte)0);
        
        return ret;
    }
    public boolean verify() throws SignatureException
    {
        return m_signer.verify(m_signature);
    }
    
    
    /**
     * Maps only the four RSA SHA OIDs; any other OID, including the MD5 and key OIDs declared
     * above, throws RuntimeException, so construction fails before Signature.getInstance is
     * reached.
     */
    private String signatureOidToJavaAlgorithm(String oid)
    {
        if      (OID_SIG_RSA_SHA1.equals(oid))
            return "SHA1withRSA";

        else if      (OID_SIG_RSA_SHA256.equals(oid))
            return "SHA256withRSA";

        else if      (OID_SIG_RSA_SHA384.equals(oid))
            return "SHA384withRSA";

        else if      (OID_SIG_RSA_SHA512.equals(oid))
            return "SHA512withRSA";
        else
            throw new RuntimeException(oid + " is not currently supported for signing.");
    }

    /**
     * The BIT STRING starts right after the SEQUENCE's full size, which is one tag byte plus the
     * length-header bytes plus the content length. For a length byte of 0x0D this gives 13 + 1 + 1
     * = 15, so the BIT STRING is read at off + 15.
     */
    private static DerType[] decode(byte[] buf, int off)
    {
        DerType[] ret = new DerType[2];
        ret[0] = new DerSequence(buf,off);
        int off2 = off;
        int seqLen = DerType.getLengthHeader(buf,off+1);
        seqLen += 1 + DerType.getLengthHeaderLength(buf,off+1);
        off2 += seqLen;

        ret[1] = new DerBitString(buf,off2);


        return ret;
    }
}
