/*
 * Creates and loads the AES keys used for this package's CBC/PKCS7 data encryption. On API 23 and
 * above, keys are generated inside the Android KeyStore under an alias and later fetched through
 * KeyStoreUtils.getKey. Below API 23, generateRandomAesKey makes a 128-bit key in memory, which
 * KeyStoreEncryptor then wraps with RSA. toAesAlias appends a fixed suffix so that AES entries
 * stay apart from RSA entries built from the same base name.
 */
package com.calmebex.keystoretool;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class used for loading and generating an AES key
 */
final class AesKeyManager {

    /**
     * Shared with KeyStoreUtils.encryptAes and decryptAes. It must match the block mode and
     * padding set in generateKeyStoreAesKey, because KeyStore keys are bound to the modes they
     * were generated with.
     */
    public final static String cipherTransformation = "AES/CBC/PKCS7Padding";
    private static final String aesSuffix = "Aes";
    private static final String logTag = "AesKeyManagement";
    /**
     * Bit length of KeyStore-generated keys only; random in-memory keys use defaultKeySize
     * instead.
     */
    private static final int keySize = 256;
    private final static int defaultKeySize = 128;

    public AesKeyManager() {
    }

    public static String toAesAlias(String alias) {
        // Example: "token" becomes "tokenAes". There is no null check, so a null alias yields
        // "nullAes".
        return alias + aesSuffix;
    }

    public static SecretKey generateRandomAesKey() {
        // 128 >> 3 = 16 bytes, a 128-bit key filled by SecureRandom.
        byte[] rawKey = new byte[defaultKeySize >> 3];
        SecureRandom random = new SecureRandom();
        random.nextBytes(rawKey);
        return new SecretKeySpec(rawKey, "AES");
    }

    /**
     * Generates an AES key using {@link KeyStoreUtils#androidKeyStoreProvider}
     *
     * @param alias key's alias
     * @return the generated key
     */
    public static SecretKey generateKeyStoreAesKey(String alias) {
        // KeyGenParameterSpec only exists from API 23, so older devices are rejected before it is
        // touched.
        if (!KeyStoreUtils.isMarshmallowOrAbove()) {
            throw new UnsupportedOperationException();
        }

        // The key is limited to encrypt and decrypt with CBC and PKCS7, which is exactly what
        // cipherTransformation asks for.
        KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        specBuilder.setKeySize(keySize).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
        try {
            return KeyStoreUtils.generateSecretKey("AES", KeyStoreUtils.androidKeyStoreProvider, specBuilder.build());
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            // Checked generator failures are logged and rethrown unchecked, so callers have
            // nothing to catch.
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Loads an AES key
     *
     * @param alias
     * @return the loaded key
     * @throws IllegalArgumentException if the key with alias doesn't exist or not an AES key
     * @throws RuntimeException         if an unexpected exception occurred when loading the key from the KeyStore
     */
    public static SecretKey loadAesKey(String alias) {
        // Checks run in order: null, then empty, then API level. An empty alias therefore fails
        // with IllegalArgumentException even below API 23.
        if (alias == null) {
            throw new NullPointerException("alias must not be null");
        }

        if (alias.isEmpty()) {
            throw new IllegalArgumentException("alias must not be empty");
        }

        if (!KeyStoreUtils.isMarshmallowOrAbove()) {
            throw new UnsupportedOperationException();
        }

        Key key;
        try {
            key = KeyStoreUtils.getKey(alias);
        } catch (IllegalArgumentException e) {
            // A missing entry is rethrown unchanged. KeyStoreEncryptor relies on this
            // IllegalArgumentException to decide to generate a new key under the same alias.
            Log.e(logTag, "AES key with alias " + alias + " does not exist");
            throw e;
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        // An RSA private key stored under this alias lands here. It is reported with the same
        // exception type as a missing key.
        if (!(key instanceof SecretKey)) {
            String errorMessage = "A different type of key exists with same alias " + alias;
            Log.e(logTag, errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        return (SecretKey) key;
    }

}
