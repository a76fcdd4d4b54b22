package com.ixlaza.keystoretool;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class Utilities {
    private static final String TAG = "Utilities";

    final static String ANDROID_KEY_STORE_PROVIDER = "AndroidKeyStore";

    /**
     * The AndroidKeyStore provider exists only from API 18, so every KeyStore path here checks
     * this first.
     */
    public static boolean androidVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * <p>
     * Clears the Android KeyStore, deleting all key entries inside it.
     *
     * </p>
     * This method works for Android API Level 18+.
     *
     * @throws UnsupportedOperationException
     *             if encounters unsupported platform
     * @throws IOException
     *             from underlying KeyStore
     * @throws CertificateException
     *             from underlying KeyStore
     */
    @RequiresApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void clearKeyStore() throws IOException, CertificateException {
        // The annotation alone does not stop calls on older devices, so this check throws at
        // runtime instead.
        if (!androidVersionSupported()) {
            throw new UnsupportedOperationException();
        }

        final KeyStore keyStore = _loadKeyStore();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                // Every alias is removed, including entries this class did not create.
                keyStore.deleteEntry(aliases.nextElement());
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a pair of Asymmetric <code>RSA/ECB/PKCS1Padding</code> keys, consisting of a public key and private key,
     * plus an AES key where the platform can store symmetric keys in the KeyStore. The keys are generated on a new
     * thread. If a key already exists for the alias, nothing is created and the result is <code>true</code>.
     *
     * @param alias
     *            the alias to be associated for the key
     * @return a Future (can cancel execution) of a boolean value. The boolean value indicates whether the key is
     *         successfully created.
     */
    @RequiresApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static FutureTask<Boolean> createKey(final String alias) {
        FutureTask<Boolean> ret = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A match under the bare alias or either suffixed alias counts as success, and
                // nothing is generated.
                if (containKey(alias)) {
                    return true;
                }

                // This starts as true so that below API 23 the result depends only on the RSA
                // pair.
                boolean aes = true;
                if (_canStoreSymmetricKeyInKeyStore()) {
                    aes = (AesKeyManagement._generateAESKeyWithCBC(AesKeyManagement._appendSuffix(alias)) != null);
                }
                boolean rsa = (RsaKeyManagement._generateRSAKey(RsaKeyManagement._appendSuffix(alias)) != null);

                return rsa && aes;
            }
        });

        // The task starts at once on its own thread; get() on the returned future blocks until
        // generation finishes.
        new Thread(ret).start();
        return ret;
    }

    /**
     * Return whether any key exists for this alias, either under the alias itself or under its AES or RSA suffixed
     * forms.
     *
     * @param alias
     *            the alias to be associated for the key
     * @return whether a key exists
     */
    @RequiresApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean containKey(String alias) {
        KeyStore keyStore;
        try {
            keyStore = Utilities._loadKeyStore();
        } catch (IOException | CertificateException e) {
            Log.w(TAG, "Cannot load KeyStore", e);
            // A KeyStore that cannot be loaded is reported as a RuntimeException rather than as
            // "no key".
            throw new RuntimeException(e);
        }
        return Utilities._containKey(keyStore, alias)
                || Utilities._containKey(keyStore, AesKeyManagement._appendSuffix(alias))
                || Utilities._containKey(keyStore, RsaKeyManagement._appendSuffix(alias));
    }

    /**
     * The AndroidKeyStore accepts AES keys only from API 23 (M); older devices hold RSA keys only.
     */
    static boolean _canStoreSymmetricKeyInKeyStore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @RequiresApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    static KeyStore _loadKeyStore() throws IOException, CertificateException {
        if (!androidVersionSupported()) {
            throw new UnsupportedOperationException();
        }

        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_PROVIDER);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        try {
            // A KeyStore must be loaded before use; the AndroidKeyStore takes no stream or
            // password, hence null.
            keyStore.load(null);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        return keyStore;
    }

    /**
     * The cipher must already be initialised for encryption; doFinal resets it, so it can be
     * reused with the same key.
     */
    static byte[] _aesEncrypt(@NonNull Cipher cipher, @NonNull byte[] input) {
        try {
            return cipher.doFinal(input);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    static byte[] _aesDecrypt(@NonNull Cipher cipher, @NonNull byte[] input) {
        try {
            return cipher.doFinal(input);
        } catch (Exception e) {
            Log.e(TAG, "different alias from the one used in encryption", e);
            throw new IllegalArgumentException("different alias from the one used in encryption " + e);
        }
    }

    static byte[] _rsaEncrypt(@NonNull PublicKey publicKey, @NonNull byte[] input) throws InvalidKeyException {
        Cipher c;
        try {
            c = _getCipher(Cipher.ENCRYPT_MODE, RsaKeyManagement.RSA_MODE, publicKey, null);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        try {
            return c.doFinal(input);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }

    static byte[] _rsaDecrypt(@NonNull PrivateKey privateKey, @NonNull byte[] input) throws InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        // Empty input returns an empty array without creating a cipher.
        if (input.length == 0) {
            return new byte[0];
        }
        Cipher c;
        try {
            c = _getCipher(Cipher.DECRYPT_MODE, RsaKeyManagement.RSA_MODE, privateKey, null);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
        // Decryption failures such as a wrong key or corrupt data reach the caller, unlike the
        // encrypt path.
        return c.doFinal(input);
    }

    static Cipher _getCipher(final int opmode, final String transformation, @NonNull final Key key,
                             @Nullable final AlgorithmParameterSpec parameterSpec) throws
            InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }

        // A null spec lets the provider choose parameters, so decryption that needs an IV must
        // pass one.
        if (null == parameterSpec) {
            cipher.init(opmode, key);
        } else {
            cipher.init(opmode, key, parameterSpec);
        }

        return cipher;
    }

    @RequiresApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    static boolean _containKey(KeyStore keyStore, String alias) {
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Exception should not happen", e);
            throw new RuntimeException(e);
        }
    }
}
