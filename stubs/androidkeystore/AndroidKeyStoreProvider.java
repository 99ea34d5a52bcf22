// Stand-in for Android's "AndroidKeyStore" security provider (absent under Robolectric): RSA keys and self-signed certificates kept in memory.
package androidkeystore;

import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidKeyStoreProvider extends Provider
{
    public static final String NAME = "AndroidKeyStore";

    /** The entries, shared by every KeyStore instance as the device's key store is. */
    static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider()
    {
        super(NAME, "1.0", "In-memory stand-in for Android's key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static class Store extends KeyStoreSpi
    {
        /**
         * The stream is ignored here. Android's key store throws IllegalArgumentException for a
         * stream that is not null.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        /**
         * Always false because this stub cannot hold certificate entries, while Android's key
         * store can hold trusted certificates.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
        {
            return ENTRIES.get(alias);
        }

        @Override public Key engineGetKey(String alias, char[] password)
        {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias)
        {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override public Certificate engineGetCertificate(String alias)
        {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Importing keys is refused here. On Android the key store accepts imported keys given a
         * KeyProtection.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Android's key store stores trusted certificates set this way; this stub throws instead.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    }

    /** Makes an RSA key pair and stores it under the spec's alias with a self-signed certificate. */
    public static class Generator extends KeyPairGeneratorSpi
    {
        private KeyPairGeneratorSpec mSpec;

        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyPairGeneratorSpec"); }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof KeyPairGeneratorSpec))
                throw new InvalidAlgorithmParameterException("needs a KeyPairGeneratorSpec");
            mSpec = (KeyPairGeneratorSpec) params;
        }

        @Override public KeyPair generateKeyPair()
        {
            try
            {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 2048);
                KeyPair pair = kpg.generateKeyPair();
                Certificate cert = selfSign(pair, mSpec.getSubjectDN().getEncoded(), mSpec.getSerialNumber(),
                        mSpec.getStartDate(), mSpec.getEndDate());
                // The entry is kept only in this process's memory and is lost when the process
                // ends. Android's key store keeps it across restarts.
                ENTRIES.put(mSpec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { cert }));
                return pair;
            }
            catch (Exception e)
            {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    /** An X.509 v3 certificate for the pair's public key, signed with SHA256withRSA by its private key. */
    static Certificate selfSign(KeyPair pair, byte[] name, BigInteger serial, Date start, Date end) throws Exception
    {
        byte[] algorithm = der(0x30, der(0x06, new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 11 }), der(0x05));
        byte[] tbs = der(0x30,
                der(0xA0, der(0x02, new byte[] { 2 })),
                der(0x02, serial.toByteArray()),
                algorithm,
                name,
                der(0x30, time(start), time(end)),
                name,
                pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] cert = der(0x30, tbs, algorithm, der(0x03, bits));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    private static byte[] time(Date date)
    {
        boolean utc = date.getTime() < 2524608000000L; // before 2050: UTCTime, else GeneralizedTime
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, format.format(date).getBytes());
    }

    /** One DER element: tag, length, then the parts joined. */
    private static byte[] der(int tag, byte[]... parts)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts)
            body.write(part, 0, part.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        if (length < 0x80)
            out.write(length);
        else if (length < 0x100)
        {
            out.write(0x81);
            out.write(length);
        }
        else
        {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }
        out.write(body.toByteArray(), 0, length);
        return out.toByteArray();
    }
}
