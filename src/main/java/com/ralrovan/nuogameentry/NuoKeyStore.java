/*
 * Keeps one RSA key pair under a fixed alias in the Android key store and uses it to sign, verify,
 * encrypt and decrypt strings. Validate should run first: it creates the key when the alias is
 * missing and replaces it when its self-signed certificate is outside its one-week validity
 * window. Each public method opens the key store afresh and looks the key up by alias. Inputs and
 * results are Base64 text. Sign and Verify return null or false when no private-key entry exists,
 * while Encrypt and Decrypt throw.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class NuoKeyStore
{
    //------------------------------------------------------------------------------------------------------------------
    // PRIVATE CONSTANTS
    //------------------------------------------------------------------------------------------------------------------
    // debug
    private static final boolean LOG_ENABLED = false;
    private static final boolean DO_TEST = false;
    // constants
    private static final int CERT_DAYS_VALID = 7; // 1 week
    /**
     * Sign and Verify must use the same algorithm, or every verification fails.
     */
    private static final String SIGNATURE_TYPE = "SHA256withRSA";
    /**
     * RSA encrypts the whole message as one block, so with OAEP and SHA-1 the UTF-8 input must be
     * at most the key size in bytes minus 42, e.g. 214 bytes for a 2048-bit key.
     */
    private static final String CYPHER_TYPE = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String ALIAS = "RalroVanKey";
    //------------------------------------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //------------------------------------------------------------------------------------------------------------------
    private static KeyPair mKeyPair = null;
    //------------------------------------------------------------------------------------------------------------------
    // DYNAMIC FUNCTIONS
    //------------------------------------------------------------------------------------------------------------------
    public static void Validate(final Context context)
    {
        // Failures are only printed, so callers cannot tell whether a usable key exists
        // afterwards; Sign and Verify then return null or false.
        try
        {
            ValidateCertificate(context, ALIAS);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    // PRIVATE FUNCTIONS
    //------------------------------------------------------------------------------------------------------------------
    private static void GenerateCertificate(final Context context, final String alias) throws IOException, InvalidAlgorithmParameterException,
        KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException
    {
        // get the keystore ready
        final KeyStore kS = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store needs load(null) before use, because it takes no stream or
        // password. Any old entry under the alias is deleted, and generating with the
        // AndroidKeyStore provider stores the new pair, which ValidateCertificate rechecks after
        // reloading.
        kS.load(null);
        // if contains the key
        if(kS.containsAlias(alias))
        {
            // delete it
            kS.deleteEntry(alias);
        }
        // get validity period
        Calendar cal = Calendar.getInstance();
        // Validity runs from now until CERT_DAYS_VALID days later; a key made at noon expires at
        // noon seven days on.
        Date startDate = cal.getTime();
        cal.add(Calendar.DATE, CERT_DAYS_VALID);
        Date endDate = cal.getTime();
        // get key pair generator
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        // generate key pair
        kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
            .setAlias(ALIAS)
            .setStartDate(startDate)
            .setEndDate(endDate)
            .setSerialNumber(BigInteger.valueOf(1))
            .setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName())))
            .build());
        // store
        mKeyPair = kpg.generateKeyPair();
    }

    /**
     * Returns true when the current time lies within the certificate's notBefore to notAfter
     * range, both ends inclusive, compared in milliseconds; a certificate that is not X.509
     * throws.
     */
    private static final boolean verifyDate(final Certificate c) throws Exception {
        // skip if we can't do anything
        if((!c.getType().equals("X.509") || !(c instanceof X509Certificate)))
        {
            throw new Exception("Certificate contains no X.509 field!");
        }
        // cast to x509
        final X509Certificate x509 = (X509Certificate)c;
        // get now
        final long now = Calendar.getInstance().getTime().getTime();
        // get start / end
        final long start = x509.getNotBefore().getTime();
        final long end = x509.getNotAfter().getTime();
        // verify dates
        return(now >= start && now <= end);
    }

    private static void ValidateCertificate(final Context context, final String alias) throws Exception
    {
        // get the keystore ready
        final KeyStore kS = KeyStore.getInstance("AndroidKeyStore");
        // Two checks run in order: a missing alias triggers generation, then a certificate outside
        // its dates triggers regeneration; each is checked again after a reload and throws if it
        // still fails.
        kS.load(null);
        // if not contains the key
        if(!kS.containsAlias(alias))
        {
            // gen
            GenerateCertificate(context, alias);
            // reload
            kS.load(null);
            // if STILL does not contain alias
            if(!kS.containsAlias(alias))
            {
                throw new Exception("NuoKeyStore - Unable to store certificate in KeyStore!");
            }
        }
        // if invalid date
        if(!verifyDate(kS.getCertificate(alias)))
        {
            // gen
            GenerateCertificate(context, alias);
            // reload
            kS.load(null);
            // if STILL invalid date
            if(!verifyDate(kS.getCertificate(alias)))
            {
                throw new Exception("NuoKeyStore - Unable to update certificate!");
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    // PUBLIC FUNCTIONS
    //------------------------------------------------------------------------------------------------------------------
    public static final String Sign(final String data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableEntryException, CertificateException
    {
        // get the keystore ready
        final KeyStore kS = KeyStore.getInstance("AndroidKeyStore");
        kS.load(null);
        // A missing alias gives a null entry, which fails the instanceof check below and returns
        // null.
        final KeyStore.Entry entry = kS.getEntry(ALIAS, null);

        if(!(entry instanceof KeyStore.PrivateKeyEntry))
        {
            return null;
        }
        // get signature
        final Signature s = Signature.getInstance(SIGNATURE_TYPE);
        s.initSign(((KeyStore.PrivateKeyEntry)entry).getPrivateKey());
        s.update(data.getBytes("UTF-8"));
        // Base64.DEFAULT wraps lines and adds a trailing newline; Verify decodes with the same
        // flags, so it accepts this output.
        final String encSig = Base64.encodeToString(s.sign(), Base64.DEFAULT);
        return encSig;
    }

    public static final boolean Verify(final String msg, final String sig) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableEntryException, CertificateException
    {
        // get the keystore ready
        final KeyStore kS = KeyStore.getInstance("AndroidKeyStore");
        kS.load(null);
        final KeyStore.Entry entry = kS.getEntry(ALIAS, null);
        if(!(entry instanceof KeyStore.PrivateKeyEntry))
        {
            return false;
        }
        // setup
        final Signature s = Signature.getInstance(SIGNATURE_TYPE);
        // Verification uses the entry's certificate, which holds the public half of the same pair.
        s.initVerify(((KeyStore.PrivateKeyEntry)entry).getCertificate());
        s.update(msg.getBytes("UTF-8"));
        //-----------------------
        // DECODE SIG
        //-----------------------
        final byte[] decSig = Base64.decode(sig.getBytes("UTF-8"), Base64.DEFAULT);
        // verify
        return s.verify(decSig);
    }

    public static final String Encrypt(final String msg) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // get the keystore ready
        final KeyStore kS = KeyStore.getInstance("AndroidKeyStore");
        kS.load(null);
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)kS.getEntry(ALIAS, null);
        // Encryption needs only the public key, which is taken from the stored certificate.
        final PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
        // encrypt
        final Cipher cipher = Cipher.getInstance(CYPHER_TYPE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // trim removes the trailing newline that Base64.DEFAULT adds; Decrypt accepts the text
        // either way.
        return Base64.encodeToString(cipher.doFinal(msg.getBytes("UTF-8")), Base64.DEFAULT).trim();
    }

    public static final String Decrypt(final String encrypted) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // get the keystore ready
        final KeyStore kS = KeyStore.getInstance("AndroidKeyStore");
        kS.load(null);
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)kS.getEntry(ALIAS, null);
        // decrypt
        final Cipher cipher = Cipher.getInstance(CYPHER_TYPE);
        cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        final byte[] decoded = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android and
        // matches Encrypt; trim also drops any leading or trailing spaces the original message
        // had.
        return new String(decoded).trim();
    }
}
