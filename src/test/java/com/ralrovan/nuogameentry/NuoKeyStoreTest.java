/*
 * Checks that NuoKeyStore signs, verifies, encrypts and decrypts with its key pair under ALIAS,
 * and that Validate keeps a current week-long certificate but replaces an expired one. setUp
 * installs the key store before each test; certificate reads the stored certificate back so tests
 * can compare it before and after Validate.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.*;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NuoKeyStoreTest
{
    private static final String ALIAS = "RalroVanKey";
    private Context mContext;

    @Before
    public void setUp()
    {
        SettingsHost.installKeyStore();
        mContext = RuntimeEnvironment.getApplication();
    }

    private static X509Certificate certificate() throws Exception
    {
        // load(null) must be called before entries can be read.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return (X509Certificate) keyStore.getCertificate(ALIAS);
    }

    @Test
    public void signsVerifiesEncryptsAndDecrypts() throws Exception
    {
        // Validate creates the key pair under ALIAS before any signing or encryption.
        NuoKeyStore.Validate(mContext);

        String signature = NuoKeyStore.Sign("score=1200");
        assertTrue(NuoKeyStore.Verify("score=1200", signature));
        assertFalse(NuoKeyStore.Verify("score=1201", signature));

        String encrypted = NuoKeyStore.Encrypt("secret text");
        assertNotEquals("secret text", encrypted);
        assertEquals("secret text", NuoKeyStore.Decrypt(encrypted));
        // Padded: the same text encrypts differently each time, and the public certificate opens neither.
        assertNotEquals(encrypted, NuoKeyStore.Encrypt("secret text"));
        // Raw RSA with the public key shows the ciphertext cannot be read back without the private
        // key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, certificate().getPublicKey());
        assertFalse(new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8").contains("secret text"));
    }

    @Test
    public void validateKeepsAWeekLongCertificateAndRenewsAnExpiredOne() throws Exception
    {
        NuoKeyStore.Validate(mContext);
        X509Certificate first = certificate();
        // The certificate spans exactly 7 days and is self-signed.
        assertEquals(7, TimeUnit.MILLISECONDS.toDays(first.getNotAfter().getTime() - first.getNotBefore().getTime()));
        first.verify(first.getPublicKey());
        NuoKeyStore.Validate(mContext);
        // A second Validate keeps the same certificate while it is still valid.
        assertEquals(first, certificate());

        long now = System.currentTimeMillis();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        // Overwrites the entry with a certificate valid from 9 to 2 days ago, so it has expired.
        generator.initialize(new KeyPairGeneratorSpec.Builder(mContext).setAlias(ALIAS)
                .setSubject(new X500Principal("CN=" + ALIAS)).setSerialNumber(BigInteger.ONE)
                .setStartDate(new Date(now - TimeUnit.DAYS.toMillis(9)))
                .setEndDate(new Date(now - TimeUnit.DAYS.toMillis(2))).build());
        generator.generateKeyPair();

        NuoKeyStore.Validate(mContext);
        X509Certificate renewed = certificate();
        // The renewed certificate ends after now and differs from the first.
        assertTrue(renewed.getNotAfter().getTime() > now);
        assertNotEquals(first, renewed);
    }
}
