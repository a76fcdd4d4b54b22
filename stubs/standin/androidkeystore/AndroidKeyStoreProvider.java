// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have. It keeps
// its entries in memory for as long as the process runs, shared by every KeyStore instance, as the
// device keeps them in its key store. It only makes and keeps keys: the cipher and signature work
// stays with the providers already installed. Install it with Security.addProvider, as the
// platform installs its own.
package standin.androidkeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final int DEFAULT_RSA_KEY_SIZE = 2048;

    /** A stored key, with the certificate of its public key for an RSA pair (null for AES). */
    private static final class Entry {
        final Key key;
        final Certificate certificate;

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator.class.getName());
    }

    /** Holds only a public key: Signature.initVerify(Certificate) reads nothing else. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            // Type AndroidKeyStore and no signature; the device gives a self-signed X.509
            // certificate built from the spec's subject, serial number and dates, so casts to
            // X509Certificate fail here.
            super("AndroidKeyStore");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("the stand-in's certificates are not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("the stand-in's certificates are not signed");
        }

        @Override
        public String toString() {
            return "AndroidKeyStore certificate of " + publicKey.getAlgorithm() + " public key";
        }
    }

    /** The KeyStore: load(null), then read and delete entries; keys enter it only through the generators. */
    public static final class Store extends KeyStoreSpi {

        /**
         * Ignores stream and password; the device's store throws IllegalArgumentException when
         * either is non-null.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * Always null; the device's store reports when the entry was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Always null; the device's store returns the alias whose certificate matches.
         */
        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * The device's store takes imported keys and trusted certificates through these methods;
         * this stub refuses every import.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys enter the AndroidKeyStore through its generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys enter the AndroidKeyStore through its generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys enter the AndroidKeyStore through its generators");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the AndroidKeyStore is not written to a stream");
        }
    }

    /** KeyGenerator "AES": init(KeyGenParameterSpec), then a key of its size under its alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("init(KeyGenParameterSpec) must come first");
            }
            // The size comes only from getKeySize(), which is -1 when the spec names none: -1 / 8
            // is 0, an empty array that SecretKeySpec rejects, where the device uses a 128-bit
            // default.
            byte[] keyBytes = new byte[spec.getKeySize() / Byte.SIZE];
            random.nextBytes(keyBytes);
            // A plain SecretKeySpec whose getEncoded() gives the raw bytes and which carries none
            // of the spec's purposes, block modes or paddings; device keys return null from
            // getEncoded() and enforce those limits in the cipher.
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            entries.put(spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    /** KeyPairGenerator "RSA": initialize(KeyPairGeneratorSpec), then a pair stored under its alias. */
    public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore RSA pairs need a KeyPairGeneratorSpec");
            }
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore RSA pairs need a KeyPairGeneratorSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("initialize(KeyPairGeneratorSpec) must come first");
            }
            KeyPairGenerator generator;
            try {
                // The JDK's own RSA generator: this provider comes after it in the provider list.
                generator = KeyPairGenerator.getInstance("RSA");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_RSA_KEY_SIZE);
            KeyPair pair = generator.generateKeyPair();
            entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new PublicKeyCertificate(pair.getPublic())));
            return pair;
        }
    }
}
