/*
 * Low-level helpers over the AndroidKeyStore: loading the store, generating AES keys and RSA
 * pairs, looking up keys and certificates, and running AES/CBC and RSA/PKCS1 ciphers. Key
 * generation takes the write side of a shared ReentrantReadWriteLock and key or certificate lookup
 * takes the read side, so each waits for the other. The cipher methods are synchronized on the
 * class instead. Every lookup loads a fresh KeyStore instance, and checked exceptions callers are
 * not expected to handle are logged and rethrown as RuntimeException.
 */
package com.calmebex.keystoretool;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Class with Utility methods used internally
 */
public final class KeyStoreUtils {

    /**
     * Used both as the KeyStore type in loadKeyStore and as the JCA provider name for the key
     * generators.
     */
    public final static String androidKeyStoreProvider = "AndroidKeyStore";

    private static final String logTag = "Utilities";

    /**
     * Taken by generateSecretKey and generateKeyPair for writing and by getKey and getCertificate
     * for reading. keyExists and deleteAllEntries load the store without it.
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Returns true if SDK >= 23
     *
     * @return true if SDK >= 23, false otherwise
     */
    public static boolean isMarshmallowOrAbove() {
        // Build.VERSION_CODES.M is API 23. Only from there on are AES keys kept in the KeyStore
        // instead of wrapped with RSA.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The KeyStore is always treated as supported
     *
     * @return true
     */
    public static boolean isKeyStoreSupported() {
        return true;
    }


    /**
     * Deletes all the entries
     */
    public static void deleteAllEntries() throws IOException, CertificateException {
        if (!isKeyStoreSupported()) {
            throw new UnsupportedOperationException();
        }
        // Every alias visible in this app's KeyStore is removed, whatever its name, not only those
        // carrying the Aes or Rsa suffix.
        KeyStore keyStore = KeyStoreUtils.loadKeyStore();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                keyStore.deleteEntry(alias);
            }
        } catch (KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Checks If corresponding key exists, which is either Aes key or RSA keyPair.
     *
     * @param alias
     * @return true if keys exists, otherwise false.
     */
    public static boolean keyExists(String alias) {
        KeyStore keyStore;
        try {
            keyStore = KeyStoreUtils.loadKeyStore();
        } catch (IOException | CertificateException e) {
            Log.w(logTag, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        }

        // True if any of three names exists. Example: for "user" it checks "user", "userAes" and
        // "userRsa", which covers both the plain-alias and the suffixed methods.
        return containsAlias(keyStore, alias)
                || containsAlias(keyStore, AesKeyManager.toAesAlias(alias))
                || containsAlias(keyStore, RsaKeyManager.toRsaAlias(alias));
    }

    private static boolean containsAlias(KeyStore keyStore, String alias) {
        try {
            // KeyStore.containsAlias throws KeyStoreException only for a store that was never
            // loaded, so it is rethrown unchecked.
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates secret key with specified algorithm and parameters.
     *
     * @param algorithm
     * @param provider     crypto provider
     * @param spec         parameters used during generation
     * @return generated secret key
     * @throws NoSuchAlgorithmException           if key algorithm is unsupported.
     * @throws InvalidAlgorithmParameterException if error with specified parameters.
     */
    public static SecretKey generateSecretKey(String algorithm, String provider, AlgorithmParameterSpec spec)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyGenerator keyGen = null;
        // The write lock covers provider lookup, init and generation, so getKey and getCertificate
        // wait until the new entry is complete.
        lock.writeLock().lock();
        try {
            try {
                keyGen = KeyGenerator.getInstance(algorithm, provider);
            } catch (NoSuchProviderException e) {
                Log.w(logTag, "AndroidKeyStore provider does not exist, try default one", e);
                try {
                    // When the AndroidKeyStore provider is absent, the algorithm's default
                    // provider is used and the same spec is passed to it unchanged.
                    keyGen = KeyGenerator.getInstance(algorithm);
                } catch (NoSuchAlgorithmException e1) {
                    Log.e(logTag, "Exception should not happen", e1);
                    throw new RuntimeException(e1);
                }
            }
            keyGen.init(spec);
            return keyGen.generateKey();
        } finally {
            // The unlock sits in finally so that a failed init or generation never leaves the
            // write lock held.
            lock.writeLock().unlock();
        }
    }

    /**
     * Loads {@link KeyStore} instance where providing key is loaded with {@link KeyStoreUtils#androidKeyStoreProvider}.
     *
     * @return loaded KeyStore.
     * @throws IOException
     * @throws CertificateException
     */
    public static KeyStore loadKeyStore() throws IOException, CertificateException {
        if (!isKeyStoreSupported()) {
            throw new UnsupportedOperationException();
        }
        KeyStore keyStore;
        try {
            // "AndroidKeyStore" serves here as the KeyStore type, not just as a provider name.
            keyStore = KeyStore.getInstance(KeyStoreUtils.androidKeyStoreProvider);
        } catch (KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        try {
            // load(null) must run before any query. This store takes no input stream or password.
            keyStore.load(null);
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        return keyStore;
    }

    /**
     * Generates KeyPair with specified algorithm and parameters.
     *
     * @param algorithm
     * @param cryptoProvider provider
     * @param spec           parameters used during generation
     * @return generated KeyPair
     * @throws NoSuchAlgorithmException           if key algorithm is unsupported.
     * @throws InvalidAlgorithmParameterException if error with specified parameters.
     */
    public static KeyPair generateKeyPair(String algorithm, String cryptoProvider, KeyPairGeneratorSpec spec) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator keyPairGenerator;
        lock.writeLock().lock();
        try {
            try {
                // Same fallback from the named provider to the default one as generateSecretKey,
                // without the warning log.
                keyPairGenerator = KeyPairGenerator.getInstance(algorithm, cryptoProvider);
            } catch (NoSuchProviderException e) {
                try {
                    keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
                } catch (NoSuchAlgorithmException e1) {
                    Log.e(logTag, "Exception should not happen", e1);
                    throw new RuntimeException(e1);
                }
            }
            // The spec carries the alias, so the pair and its self-signed certificate are stored
            // under that name.
            keyPairGenerator.initialize(spec);
            return keyPairGenerator.generateKeyPair();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Inits and returns a Cipher instance
     *
     * @param mode
     * @param cipherTransformation
     * @param key
     * @param spec                 parameters used during initialization (optional, could be null).
     * @return the cipher instance
     * @throws InvalidAlgorithmParameterException if error with specified parameters.
     * @throws InvalidKeyException
     */
    private static Cipher initCipher(int mode, String cipherTransformation, Key key, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher cipher;
        try {
            // A new Cipher is created per call, so no cipher state is shared between callers.
            cipher = Cipher.getInstance(cipherTransformation);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        // A null spec lets the cipher supply its own parameters, such as a random IV for AES/CBC
        // encryption.
        if (spec == null) {
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, spec);
        }
        return cipher;
    }

    /**
     * Encrypts specified data using specified AES key
     *
     * @param aesKey
     * @param data
     * @return the encrypted data
     * @throws InvalidKeyException
     * @see AesKeyManager for AES keys utilities
     */
    public static synchronized EncryptedBlob encryptAes(SecretKey aesKey, byte[] data) throws InvalidKeyException {

        Cipher cipher;
        try {
            // No spec is passed, so the IV comes from the cipher and is read back after doFinal.
            cipher = initCipher(Cipher.ENCRYPT_MODE, AesKeyManager.cipherTransformation, aesKey, null);
        } catch (InvalidAlgorithmParameterException e) { // should not happen
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        byte cipherText[];
        try {
            cipherText = cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // should not happen
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        // The IV is read from the cipher after encryption; for AES/CBC it is 16 bytes, one block.
        return new EncryptedBlob(cipherText, cipher.getIV());
    }

    /**
     * Decrypts specified data using specified aes key
     *
     * @param aesKey
     * @param data
     * @param iv     initialization vector used during encryption
     * @return the decrypted data
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws IllegalArgumentException  if different alias from the one used in encryption
     * @see AesKeyManager for AES keys utilities
     */
    public static synchronized byte[] decryptAes(SecretKey aesKey, byte[] data, byte[] iv) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The IV must be the exact one encryptAes returned for this ciphertext; in CBC a different
        // IV garbles the first block.
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher;
        try {
            cipher = initCipher(Cipher.DECRYPT_MODE, AesKeyManager.cipherTransformation, aesKey, ivSpec);
        } catch (InvalidAlgorithmParameterException e) {
            // should not happen
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        byte[] plainText;
        try {
            // Any failure of doFinal, including BadPaddingException from a wrong key, is rethrown
            // as IllegalArgumentException. The declared checked exceptions therefore never come
            // from this step.
            plainText = cipher.doFinal(data);
        } catch (Exception e) { // will result in a BadPaddingException
            // Means different alias from the one used in encryption
            Log.e(logTag, "different alias from the one used in encryption", e);
            throw new IllegalArgumentException("different alias from the one used in encryption " + e);
        }

        return plainText;
    }

    /**
     * Decrypts specified data using specified RSA private key
     *
     * @param privateKey
     * @param data       the data to decrypt
     * @return the decrypted data
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @see RsaKeyManager for RSA keys utilities
     */
    public static synchronized byte[] decryptRsa(PrivateKey privateKey, byte[] data) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Empty input yields an empty array without creating a cipher. In resolveAesKey, new
        // SecretKeySpec then throws IllegalArgumentException for that empty key.
        if (data.length == 0) {
            return new byte[0];
        }

        Cipher cipher = null;
        try {
            cipher = initCipher(Cipher.DECRYPT_MODE, RsaKeyManager.cipherTransformation, privateKey, null);
        } catch (InvalidAlgorithmParameterException e) {
            // should not happen
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        // Unlike the other cipher helpers, padding and block-size errors here reach the caller as
        // checked exceptions.
        return cipher.doFinal(data);
    }


    /**
     * Encrypts specified data using specified RSA public key
     *
     * @param publicKey used during encryption
     * @param data      the data to encrypt
     * @return the encrypted data
     * @throws InvalidKeyException
     * @see RsaKeyManager for RSA keys utilities
     */
    public static synchronized byte[] encryptRsa(PublicKey publicKey, byte[] data) throws InvalidKeyException {
        Cipher cipher;
        try {
            cipher = initCipher(Cipher.ENCRYPT_MODE, RsaKeyManager.cipherTransformation, publicKey, null);
        } catch (InvalidAlgorithmParameterException e) {
            //should not happen
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        byte[] encryptedText;
        try {
            // PKCS1 padding limits the input to the modulus length minus 11 bytes. A 16-byte AES
            // key therefore needs at least a 27-byte (216-bit) modulus.
            encryptedText = cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // should not happen
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        return encryptedText;
    }

    /**
     * Gets certificate corresponding to alias.
     *
     * @param alias
     * @return the certificate, or null if none exists
     * @throws KeyStoreException
     */
    public static Certificate getCertificate(String alias) throws KeyStoreException {
        Certificate certificate;
        // The read lock lets lookups run in parallel, but each one waits for any generation
        // holding the write lock.
        lock.readLock().lock();
        try {
            KeyStore keyStore;
            try {
                keyStore = KeyStoreUtils.loadKeyStore();
            } catch (IOException | CertificateException e) {
                Log.w(logTag, "Cannot load KeyStore", e);
                throw new RuntimeException(e);
            }
            // Returns null when the alias is absent. KeyStoreSigner turns that into false, and
            // RsaKeyManager calls it only after finding a private key.
            certificate = keyStore.getCertificate(alias);
        } finally {
            lock.readLock().unlock();
        }
        return certificate;
    }


    /**
     * Gets {@link Key} from store.
     *
     * @param alias
     * @return the key
     * @throws IllegalArgumentException If key does not exist.
     */
    public static Key getKey(String alias) throws IllegalArgumentException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        lock.readLock().lock();
        try {
            KeyStore keyStore;
            try {
                keyStore = KeyStoreUtils.loadKeyStore();
            } catch (IOException | CertificateException e) {
                Log.w(logTag, "Cannot load KeyStore", e);
                throw new RuntimeException(e);
            }

            // The explicit existence check turns a missing entry into IllegalArgumentException.
            // AesKeyManager and RsaKeyManager rethrow it, and KeyStoreEncryptor uses it to
            // generate a key.
            if (!containsAlias(keyStore, alias)) {
                String errorMessage = "Key with alias " + alias + " does not exist";
                throw new IllegalArgumentException(errorMessage);
            }
            // No password is passed because these entries have none. For an RSA pair entry this
            // returns the private key.
            return keyStore.getKey(alias, null);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Method used to test if key is available for a given alias.
     *
     * @param alias
     * @return if key generated successfully.
     */
    public static FutureTask<Boolean> isKeyAvailableAsync(final String alias) {
        final FutureTask<Boolean> checkKeyTask = new FutureTask<>(new Callable<Boolean>() {
            public Boolean call() {
                boolean isExist;
                // An entry under the plain, Aes or Rsa name counts as available with no further
                // work.
                if (KeyStoreUtils.keyExists(alias)) {
                    isExist = true;
                } else {
                    boolean isAesKeyGenerated = true;
                    if (KeyStoreUtils.isMarshmallowOrAbove()) {
                        String aesAlias = AesKeyManager.toAesAlias(alias);
                        // On API 23+ both an AES key and an RSA pair are created under the
                        // suffixed names; below that, only the RSA pair.
                        SecretKey aesKey = AesKeyManager.generateKeyStoreAesKey(aesAlias);
                        isAesKeyGenerated = aesKey != null;
                    }
                    String rsaAlias = RsaKeyManager.toRsaAlias(alias);
                    KeyPair keyPair = RsaKeyManager.generateRsaKeyPair(rsaAlias);
                    // True only when the pair is non-null and, on API 23+, the AES key is too;
                    // generation errors surface as an exception from get().
                    isExist = (keyPair != null && isAesKeyGenerated);
                }
                return isExist;
            }
        });

        new Thread(checkKeyTask).start();

        return checkKeyTask;
    }
}
