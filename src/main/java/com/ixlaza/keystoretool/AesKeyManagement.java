/*
 * Creates and looks up the AES keys used to encrypt payloads. On devices whose keystore can hold
 * symmetric keys, a 256-bit CBC/PKCS7 key is generated inside AndroidKeyStore under an alias, and
 * later lookups use that same alias. Elsewhere, a plain 32-byte random key is made in memory and
 * has to be kept by the caller. Both keystore methods depend on Utilities for the capability check
 * and for loading the keystore. The alias is normally the caller's name plus the suffix from
 * _appendSuffix, so AES and RSA entries for one name never collide.
 */
package com.ixlaza.keystoretool;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class AesKeyManagement {

    /**
     * Encryption and decryption both use this mode. Its block mode and padding must match those
     * authorized in _generateAESKeyWithCBC, because a keystore key can only be used with the modes
     * in its spec.
     */
    static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String TAG = "AesKeyManagement";
    private static final int AES_KEY_SIZE_BIT = 256;
    private static final int AES_BLOCK_SIZE_BIT = 128;
    private static final String ALIAS_SUFFIX = "Aes";

    /**
     * Retrieve {@link SecretKey} from KeyStore.
     *
     * @param alias the key alias
     * @return        the {@link SecretKey}
     * @throws IllegalArgumentException    if the alias does not exist in KeyStore; if the key with
     *                                     the alias is not {@link SecretKey}
     * @throws UnsupportedOperationException    if the current device doesn't support KeyStore
     */
    @RequiresApi(Build.VERSION_CODES.M)
    static SecretKey _retrieveAESKeyFromKeyStore(@NonNull final String alias) {
        if (alias == null) {
            throw new NullPointerException("alias must not be null");
        }

        if (alias.isEmpty()) {
            throw new IllegalArgumentException("alias must not be empty");
        }

        // This is checked before the keystore is loaded, so devices without symmetric keystore
        // support fail at once with UnsupportedOperationException rather than with a lookup error.
        if (!Utilities._canStoreSymmetricKeyInKeyStore()) {
            throw new UnsupportedOperationException();
        }

        KeyStore keyStore;
        try {
            keyStore = Utilities._loadKeyStore();
        } catch (IOException | CertificateException e) {
            Log.w(TAG, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        }

        // A missing alias is reported as IllegalArgumentException, and KeyStoreEncryption catches
        // exactly this type to decide that a new key must be generated. Changing the exception
        // type changes that flow.
        if (!Utilities._containKey(keyStore, alias)) {
            final String message = "AES key with alias " + alias + " does not exist";
            Log.e(TAG, message);
            throw new IllegalArgumentException(message);
        }
        Key secretKey;
        try {
            // Entries made by this class carry no password, so null is passed.
            secretKey = keyStore.getKey(alias, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        // The instanceof test is also false when getKey returns null. A null entry is therefore
        // reported the same way as a non-secret key, such as an RSA private key stored under this
        // alias.
        if (!(secretKey instanceof SecretKey)) {
            final String message = "A different type of key exists with same alias " + alias;
            Log.e(TAG, message);
            throw new IllegalArgumentException(message);
        }

        return (SecretKey) secretKey;
    }

    /**
     * Generate a {@link SecretKey} and store it in KeyStore.
     *
     * @param alias the key alias
     * @return        the {@link SecretKey}
     * @throws UnsupportedOperationException    if the current device doesn't support KeyStore
     */
    @NonNull
    @RequiresApi(Build.VERSION_CODES.M)
    static SecretKey _generateAESKeyWithCBC(@NonNull final String alias) {
        if (!Utilities._canStoreSymmetricKeyInKeyStore()) {
            throw new UnsupportedOperationException();
        }

        KeyGenerator kg;
        try {
            // Generating through the AndroidKeyStore provider is what stores the key under the
            // alias, so a later _retrieveAESKeyFromKeyStore call can find it.
            kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, Utilities.ANDROID_KEY_STORE_PROVIDER);
        } catch (final NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        } catch (final NoSuchProviderException e) {
            // This fallback runs only when AndroidKeyStore is not registered. A key from another
            // provider is not written to the keystore under the alias.
            Log.w(TAG, "AndroidKeyStore provider does not exist, try default one", e);
            try {
                // Passing no second parameter will try to find the first matched security provider.
                kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            } catch (final NoSuchAlgorithmException noSuchAlgorithmException) {
                Log.e(TAG, "Exception should not happen", noSuchAlgorithmException);
                throw new RuntimeException(noSuchAlgorithmException);
            }
        }

        // The alias here names the keystore entry. The purposes, key size, block mode and padding
        // fixed here restrict every later use of the key.
        final KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(AES_KEY_SIZE_BIT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build();

        try {
            kg.init(keySpec);
        } catch (final InvalidAlgorithmParameterException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        return kg.generateKey();
    }

    /**
     * Generate a {@link SecretKey} with random values.
     *
     * @return        the {@link SecretKey}
     */
    static SecretKey _generateAESKeyWithSecureRandom() {
        // The array length is AES_KEY_SIZE_BIT / Byte.SIZE = 256 / 8 = 32 bytes, the raw length of
        // an AES-256 key.
        final byte[] keyValue = new byte[AES_KEY_SIZE_BIT / Byte.SIZE];
        new SecureRandom().nextBytes(keyValue);
        // This key is never stored. KeyStoreEncryption wraps it with RSA and keeps it in its
        // output, which is the only way to recover it.
        return new SecretKeySpec(keyValue, KeyProperties.KEY_ALGORITHM_AES);
    }

    /**
     * For example, "token" becomes "tokenAes". The non-legacy entry points use this so that the
     * AES entry and the RSA entry for one name get distinct aliases.
     */
    static String _appendSuffix(final String alias) {
        return alias + ALIAS_SUFFIX;
    }
}
