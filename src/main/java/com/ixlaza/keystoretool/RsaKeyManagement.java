/*
 * Creates and looks up the RSA key pairs kept in AndroidKeyStore, which are used both to wrap
 * random AES keys and to sign. Generation asks the keystore provider for a pair bound to an alias
 * with a self-signed certificate. Lookup rebuilds a KeyPair from the stored private key and that
 * certificate's public key. Both methods refuse to run on unsupported Android versions, and
 * aliases are normally passed through _appendSuffix so that RSA entries stay apart from AES ones.
 */
package com.ixlaza.keystoretool;

import android.content.ContextWrapper;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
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
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

final class RsaKeyManagement {

    static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    private static final String TAG = "RsaKeyManagement";
    private static final String ALIAS_SUFFIX = "Rsa";

    /**
     * Retrieve {@link KeyPair} from KeyStore.
     *
     * @param alias the key alias
     * @return        the {@link KeyPair}
     * @throws IllegalArgumentException    if the alias does not exist in KeyStore; if the key with
     *                                     the alias is not {@link PrivateKey}
     * @throws UnsupportedOperationException    if the current device doesn't support KeyStore
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static KeyPair _retrieveRSAKeyFromKeyStore(@NonNull final String alias) {
        if (alias == null) {
            throw new NullPointerException("alias must not be null");
        }

        if (alias.isEmpty()) {
            throw new IllegalArgumentException("alias must not be empty");
        }

        // RSA pairs need only the general version check, which is why the encryption path falls
        // back to them on devices that cannot hold AES keys in the keystore.
        if (!Utilities.androidVersionSupported()) {
            throw new UnsupportedOperationException();
        }

        KeyStore keyStore;
        try {
            keyStore = Utilities._loadKeyStore();
        } catch (IOException | CertificateException e) {
            Log.w(TAG, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        }

        // IllegalArgumentException for a missing alias is the signal that callers catch in order
        // to generate a new pair.
        if (!Utilities._containKey(keyStore, alias)) {
            final String message = "RSA key with alias " + alias + " does not exist";
            Log.e(TAG, message);
            throw new IllegalArgumentException(message);
        }

        Key privateKey;
        try {
            // Entries are stored without a password, so null is passed.
            privateKey = keyStore.getKey(alias, null);
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        // This test also rejects a null result and a secret key stored under the same alias.
        if (!(privateKey instanceof PrivateKey)) {
            final String message = "A different type of key exists with same alias " + alias;
            Log.e(TAG, message);
            throw new IllegalArgumentException(message);
        }

        try {
            // Get public key
            PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
            return new KeyPair(publicKey, (PrivateKey) privateKey);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Generate a {@link KeyPair} and store it in KeyStore.
     *
     * @param alias the key alias
     * @return        the {@link KeyPair}
     * @throws UnsupportedOperationException    if the current device doesn't support KeyStore
     */
    @NonNull
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static KeyPair _generateRSAKey(@NonNull final String alias) {
        if (!Utilities.androidVersionSupported()) {
            throw new UnsupportedOperationException();
        }

        // The certificate runs from now to the same date 200 years later.
        final Calendar start = Calendar.getInstance();
        final Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 200);
        // The spec binds the alias and describes the self-signed certificate stored with the pair.
        // The subject and serial number are fixed, so every pair shares them.
        final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(new ContextWrapper(null))
                .setAlias(alias)
                .setSubject(new X500Principal("CN=Example, O=Example Inc., OU=Engine Team"))
                .setSerialNumber(BigInteger.valueOf(86409882))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        // Initialize a KeyPair generator for RSA with the AndroidKeyStore provider,
        // falling back to the default provider.
        KeyPairGenerator kpGenerator;
        try {
            // Generating through AndroidKeyStore stores the pair under the alias, which
            // _retrieveRSAKeyFromKeyStore later relies on.
            kpGenerator = KeyPairGenerator.getInstance("RSA", Utilities.ANDROID_KEY_STORE_PROVIDER);
        } catch (final NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        } catch (final NoSuchProviderException e) {
            try {
                // This fallback runs only when AndroidKeyStore is not registered, and a pair from
                // another provider is not written to the keystore.
                kpGenerator = KeyPairGenerator.getInstance("RSA");
            } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                Log.e(TAG, "Exception should not happen", noSuchAlgorithmException);
                throw new RuntimeException(noSuchAlgorithmException);
            }
        }
        try {
            kpGenerator.initialize(spec);
        } catch (final InvalidAlgorithmParameterException e) {
            Log.e(TAG, "KeyPairGeneratorSpec error", e);
            throw new RuntimeException(e);
        }
        return kpGenerator.generateKeyPair();
    }

    /**
     * For example, "token" becomes "tokenRsa", distinct from the "tokenAes" entry for the same
     * name.
     */
    static String _appendSuffix(final String alias) {
        return alias + ALIAS_SUFFIX;
    }
}
