/*
 * Creates and loads the RSA key pairs kept in the Android KeyStore, used to wrap AES keys below
 * API 23 and for signing. Generation builds a KeyPairGeneratorSpec valid for 200 years and passes
 * it to KeyStoreUtils.generateKeyPair. Loading fetches the private key through
 * KeyStoreUtils.getKey and takes the public key from the certificate stored beside it. toRsaAlias
 * appends a fixed suffix so RSA entries stay apart from AES entries built from the same name.
 */
package com.calmebex.keystoretool;

import android.content.ContextWrapper;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

/**
 * Class used for loading and generating an RSA key pair
 */
final class RsaKeyManager {

    /**
     * Shared with KeyStoreUtils.encryptRsa and decryptRsa, so wrapping and unwrapping use the same
     * padding.
     */
    public final static String cipherTransformation = "RSA/ECB/PKCS1Padding";
    private static final String rsaSuffix = "Rsa";
    private static final String logTag = "RsaKeyManagement";

    public RsaKeyManager() {
    }

    public static String toRsaAlias(String alias) {
        // Example: "user" becomes "userRsa"; a null alias yields "nullRsa".
        return alias + rsaSuffix;
    }

    /**
     * Generates an RSA key pair using {@link KeyStoreUtils#androidKeyStoreProvider}
     *
     * @param alias key's alias
     * @return the generated RSA key pair
     */
    public static KeyPair generateRsaKeyPair(String alias) {
        if (!KeyStoreUtils.isKeyStoreSupported()) {
            throw new UnsupportedOperationException();
        }
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid from now until 200 years ahead, so its dates never block use of
        // the key in practice.
        end.add(Calendar.YEAR, 200);
        // The builder requires a Context, so a ContextWrapper with no base context is passed.
        // Every pair gets the same subject and serial number, and only the alias tells them apart.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(new ContextWrapper(null))
                .setAlias(alias)
                .setSubject(new X500Principal("CN=Acme, O=Acme, OU=Acme"))
                .setSerialNumber(BigInteger.valueOf(86409882L))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        try {
            return KeyStoreUtils.generateKeyPair("RSA", KeyStoreUtils.androidKeyStoreProvider, spec);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            Log.e(logTag, "KeyPairGeneratorSpec error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads an RSA key pair
     *
     * @param alias
     * @return the loaded key
     * @throws IllegalArgumentException if the key with alias doesn't exist or not an RSA key pair
     * @throws RuntimeException         if an unexpected exception occurred when loading the key from the KeyStore
     */
    public static KeyPair loadRsaKeyPair(String alias) {
        // Checks run in order: null, then empty, then support, all before the store is touched.
        if (alias == null) {
            throw new NullPointerException("alias must not be null");
        }

        if (alias.isEmpty()) {
            throw new IllegalArgumentException("alias must not be empty");
        }

        if (!KeyStoreUtils.isKeyStoreSupported()) {
            throw new UnsupportedOperationException();
        }

        Key key;
        try {
            key = KeyStoreUtils.getKey(alias);
        } catch (IllegalArgumentException e) {
            // The missing-entry IllegalArgumentException is rethrown as is, so callers can
            // generate a pair on demand.
            Log.e(logTag, "RSA key with alias " + alias + " does not exist");
            throw e;
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        // Only a private key indicates an RSA pair entry. A secret AES key under this name is
        // reported as IllegalArgumentException.
        if (!(key instanceof PrivateKey)) {
            String errorMessage = "A different type of key exists with same alias " + alias;
            Log.e(logTag, errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        try {
            // The public key comes from the certificate stored with the private key.
            // getCertificate loads the store a second time under the read lock.
            PublicKey publicKey = KeyStoreUtils.getCertificate(alias).getPublicKey();
            return new KeyPair(publicKey, (PrivateKey) key);
        } catch (KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

}
