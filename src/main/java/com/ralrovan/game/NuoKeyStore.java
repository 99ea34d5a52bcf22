/*
 * Keeps one RSA key pair in the Android KeyStore under ALIAS and uses it to encrypt, decrypt, sign
 * and verify strings, each result passed as Base64. Validate should run first: it generates the
 * pair when absent and again when its self-signed certificate falls outside its validity window,
 * which spans CERT_DAYS_VALID days from generation. Encrypt and Decrypt assume the entry exists,
 * while Sign and Verify return null or false without it. Each call loads the KeyStore afresh
 * rather than keeping a handle.
 */
package com.ralrovan.game;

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

/**
 * A wrapper around the Android KeyStore holding a self-signed RSA key pair.
 */
public class NuoKeyStore {

    private static final boolean LOG_ENABLED = false;
    /**
     * A pair generated now has a certificate valid for this many days, after which
     * ValidateCertificate replaces it.
     */
    private static final int CERT_DAYS_VALID = 7;

    /**
     * RSA with OAEP padding, so plaintext longer than the key allows makes doFinal throw.
     */
    private static final String CYPHER_TYPE = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String SIGNATURE_TYPE = "SHA256withRSA";
    private static final String ALIAS = "RalroVanKey";
    private static KeyPair mKeyPair = null;
    private static final boolean DO_TEST = false;

    public static final String Decrypt(String input) throws
            IOException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableEntryException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.PrivateKeyEntry ke = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);

        Cipher cipher = Cipher.getInstance(CYPHER_TYPE);
        cipher.init(Cipher.DECRYPT_MODE, ke.getPrivateKey());
        // Input must be Base64 of bytes produced by Encrypt with the current key pair; a
        // regenerated pair cannot decrypt older output.
        byte[] result = cipher.doFinal(Base64.decode(input, Base64.DEFAULT));
        return new String(result).trim();
    }

    public static final String Encrypt(String input) throws
            IOException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableEntryException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException{

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        KeyStore.PrivateKeyEntry ke = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);

        Certificate cert = ke.getCertificate();
        // Encryption only needs the public key, taken from the certificate stored with the private
        // key.
        PublicKey publicKey = cert.getPublicKey();

        Cipher cipher = Cipher.getInstance(CYPHER_TYPE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // UTF-8 bytes are encrypted, and the ciphertext is returned as Base64 with surrounding
        // whitespace trimmed.
        byte[] bytes = input.getBytes("UTF-8");
        byte[] encryptByte = cipher.doFinal(bytes);
        return Base64.encodeToString(encryptByte, Base64.DEFAULT).trim();
    }

    @SuppressWarnings("deprecation")
    private static void GenerateCertificate(Context context, String alias) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Any existing entry is removed first, so generation always replaces the old pair.
        if(keyStore.containsAlias(alias)){
            keyStore.deleteEntry(alias);
        }

        Calendar start = Calendar.getInstance();
        Date startDate = start.getTime();
        // end and start are the same Calendar, but startDate was already copied out, so adding the
        // days only moves endDate: generated on day 1, the certificate runs to day 8.
        Calendar end = start;
        end.add(Calendar.DATE, CERT_DAYS_VALID);
        Date endDate = end.getTime();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

        // The pair is stored under ALIAS, while the alias argument is used in the subject name and
        // the delete check.
        KeyPairGeneratorSpec keyPairSpec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(ALIAS)
                .setStartDate(startDate)
                .setEndDate(endDate)
                .setSerialNumber(BigInteger.ONE)
                .setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName())))
                .build();

        generator.initialize(keyPairSpec);
        // Generate private/public keys - automatically stored in KeyStore
        mKeyPair = generator.generateKeyPair();
    }

    public static final String Sign(String data) throws
            IOException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            SignatureException,
            UnrecoverableEntryException,
            CertificateException{
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);

        String signedStr = null;

        // When no private-key entry exists under ALIAS, null is returned instead of a signature.
        if(entry instanceof KeyStore.PrivateKeyEntry){
            Signature s = Signature.getInstance(SIGNATURE_TYPE);

            s.initSign(((KeyStore.PrivateKeyEntry)entry).getPrivateKey()); // Throws InvalidKeyException
            s.update(data.getBytes("UTF-8")); // Throws SignatureException
            byte[] signed = s.sign(); // Throws SignatureException
            signedStr = Base64.encodeToString(signed, Base64.DEFAULT);
        }
        return signedStr;
    }

    public static void Validate(Context context){
        try {
            ValidateCertificate(context, ALIAS);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void ValidateCertificate(Context context, String certAlias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // A missing entry is generated, and the KeyStore is reloaded so the new entry is seen
        // before checking again.
        if(!keyStore.containsAlias(certAlias)){
            GenerateCertificate(context, certAlias);

            keyStore.load(null);

            if(!keyStore.containsAlias(certAlias)){
                throw new Exception("NuoKeyStore - Unable to store certificate in KeyStore!");
            }
        }
        Certificate retrieved = keyStore.getCertificate(certAlias);
        // An expired or not-yet-valid certificate is regenerated once; if the new one still fails
        // the date check, an exception is thrown.
        if(!verifyDate(retrieved)){
            GenerateCertificate(context, certAlias);

            keyStore.load(null);
            retrieved = keyStore.getCertificate(certAlias);

            if(!verifyDate(retrieved)){
                throw new Exception("NuoKeyStore - Unable to update certificate!");
            }
        }
    }

    public static final boolean Verify(String data, String signatureStr) throws
            IOException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            SignatureException,
            UnrecoverableEntryException,
            CertificateException{
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);

        boolean valid = false;

        // A missing private-key entry gives false, the same as a failed check.
        if(entry instanceof KeyStore.PrivateKeyEntry){
            Signature s = Signature.getInstance(SIGNATURE_TYPE);

            Certificate cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
            s.initVerify(cert); // Throws InvalidKeyException
            s.update(data.getBytes("UTF-8")); // Throws SignatureException
            // signatureStr is Base64 as produced by Sign, and data must match the signed string
            // exactly in UTF-8.
            byte[] signatureRaw = Base64.decode(signatureStr.getBytes("UTF-8"), Base64.DEFAULT);
            valid =  s.verify(signatureRaw); // Throws SignatureException
        }
        return valid;
    }

    private static final boolean verifyDate(Certificate certificate) throws Exception
    {
        boolean isOK = false;
        // Only X.509 certificates carry the validity dates checked below; anything else throws.
        if (!certificate.getType().equals("X.509") || !(certificate instanceof X509Certificate)) {
            throw new Exception("Certificate contains no X.509 field!");
        }
        X509Certificate x509Certificate = (X509Certificate)certificate;
        Calendar calendar = Calendar.getInstance();
        long timestamp = calendar.getTime().getTime();// time in millis
        // Both bounds are inclusive, so a check exactly at notAfter still passes.
        isOK = timestamp >= x509Certificate.getNotBefore().getTime() &&
               timestamp <= x509Certificate.getNotAfter().getTime();
        return isOK;
    }
}
