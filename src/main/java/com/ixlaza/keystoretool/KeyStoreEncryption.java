/*
 * Public entry point for encrypting and decrypting byte arrays on a background thread. Each call
 * builds a FutureTask, starts it on a new Thread and returns it, and the caller takes the result
 * with get(), where thrown exceptions arrive wrapped in ExecutionException. Encryption uses an AES
 * key that is either kept in AndroidKeyStore or generated at random and wrapped with an RSA pair
 * from RsaKeyManagement. It then packs the ciphertext, IV and wrapped key into a serialized
 * CompoundedData, and decryption reverses those steps. The non-legacy methods add per-algorithm
 * suffixes to the alias, while the legacy ones use the alias unchanged for both keys.
 */
package com.ixlaza.keystoretool;

import android.os.Build;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreEncryption {

    private static final String TAG = "KeyStoreEncryption";

    /**
     * Encrypt the input data. Return the encrypted data in newer format with
     * {@code CompoundedData}.
     *
     * @param alias The name of the key
     * @param plainText The target binary array to be encrypted
     * @return Return the encrypted data in binary array; or just return the original plainText if
     * the Android version is not supported
     */
    public static FutureTask<byte[]> encrypt(@NonNull final String alias,
                                             @NonNull final byte[] plainText) {
        // The capability check decides which key the alias names. On symmetric-keystore devices it
        // is the AES entry ("nameAes"); otherwise it is the RSA pair ("nameRsa") that wraps a
        // random AES key. _encrypt uses this single alias for whichever key it needs.
        if (Utilities._canStoreSymmetricKeyInKeyStore()) {
            return _encrypt(AesKeyManagement._appendSuffix(alias), plainText);
        } else {
            return _encrypt(RsaKeyManagement._appendSuffix(alias), plainText);
        }
    }

    /**
     * Encrypt the input data. Return the encrypted data in binary array.
     * This API keeps the legacy key alias without suffix.
     *
     * @param alias     The name of the key
     * @param plainText The target binary array to be encrypted
     * @return Return the encrypted data in binary array; or just return the original plainText if
     * the Android version is not supported
     */
    public static FutureTask<byte[]> encryptLegacy(@NonNull final String alias,
                                                   @NonNull final byte[] plainText) {
        // Depending on the device, the same alias serves as the AES alias or the RSA alias, which
        // matches decryptLegacy passing it for both.
        return _encrypt(alias, plainText);
    }

    private static FutureTask<byte[]> _encrypt(@NonNull final String alias,
                                               @NonNull final byte[] plainText) {
        final FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException {
                // Validation runs inside the task, so a bad alias reaches the caller from get() as
                // ExecutionException, not from this call.
                if (alias == null || alias.isEmpty()) {
                    throw new IllegalArgumentException("alias must not be null");
                }
                // Empty input returns an empty array without touching any key or building a
                // CompoundedData, and _decrypt mirrors this for empty input.
                if (plainText.length == 0) {
                    return new byte[0];
                }
                // On unsupported versions the plaintext comes back as is, as the same array.
                // _decrypt returns its input the same way, so the pair stays symmetric.
                if (!Utilities.androidVersionSupported()) {
                    /*
                     * Cannot use AndroidKeyStore provider. Return the raw input directly.
                     */
                    return plainText;
                }

                SecretKey aesKey;
                if (Utilities._canStoreSymmetricKeyInKeyStore()) {
                    try {
                        // A missing entry raises IllegalArgumentException, which here means first
                        // use, so a new keystore key is generated under the alias.
                        aesKey = AesKeyManagement._retrieveAESKeyFromKeyStore(alias);
                    } catch (final IllegalArgumentException e) {
                        // Cannot find matched key, then create one
                        aesKey = AesKeyManagement._generateAESKeyWithCBC(alias);
                    }
                } else {
                    // Without symmetric keystore support, a fresh random key is made on every
                    // call, so each output carries its own wrapped key.
                    aesKey = AesKeyManagement._generateAESKeyWithSecureRandom();
                }

                // No IV parameter is passed, so the cipher chooses the IV. It is read back after
                // encryption because decryption needs it.
                final Cipher aesCipher = Utilities._getCipher(Cipher.ENCRYPT_MODE, AesKeyManagement.AES_MODE, aesKey, null);
                final byte[] cipherText = Utilities._aesEncrypt(aesCipher, plainText);
                // Only a random key is wrapped. A keystore key stays in the keystore, and the
                // field stays null.
                byte[] encryptedAesKey = !Utilities._canStoreSymmetricKeyInKeyStore() ? _encryptAESKey(aesKey) : null;

                final byte[] iv = aesCipher.getIV();
                return _postProcess(cipherText, iv, encryptedAesKey);
            }

            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            private byte[] _encryptAESKey(@NonNull final Key aesKey)
                    throws InvalidKeyException {
                KeyPair keyPair;
                try {
                    // The RSA pair is looked up under the same alias and created on first use.
                    // Only its public key is used here, and only its private key can unwrap the
                    // result in _getAESKey.
                    keyPair = RsaKeyManagement._retrieveRSAKeyFromKeyStore(alias);
                } catch (final IllegalArgumentException e) {
                    // Cannot find matched key, then create one
                    keyPair = RsaKeyManagement._generateRSAKey(alias);
                }
                return Utilities._rsaEncrypt(keyPair.getPublic(), aesKey.getEncoded());
            }

            private byte[] _postProcess(@NonNull final byte[] cipherText,
                                        @NonNull final byte[] iv,
                                        @Nullable final byte[] encryptedAesKey)
                    throws IOException {
                final CompoundedData data = new CompoundedData();
                data.setCipherText(cipherText);
                data.setIV(iv);
                data.setAesKey(encryptedAesKey);
                // The output is the serialized CompoundedData, the only format _decrypt accepts.
                return CompoundedData.serialize(data);
            }
        });
        // Each call starts its own thread, and nothing limits how many run at once.
        new Thread(task).start();
        return task;
    }

    /**
     * Decrypt the input data. Return the decrypted data in binary array.
     *
     * @param alias The name of the key to decrypt
     * @param cipherText The target binary array to be decrypted
     * @return Return the decrypted data in binary array; or just return the original cipher text if
     * the Android version is not supported
     */
    public static FutureTask<byte[]> decrypt(final String alias, final byte[] cipherText) {
        // Both suffixed aliases are passed because the device's capability at decryption time
        // decides which one is needed. For example, "token" gives "tokenAes" and "tokenRsa".
        return _decrypt(AesKeyManagement._appendSuffix(alias), RsaKeyManagement._appendSuffix(alias), cipherText);
    }

    /**
     * Decrypt the input data. Return the decrypted data in binary array.
     * This API keeps the legacy key alias without suffix.
     *
     * @param alias The name of the key to decrypt
     * @param cipherText The target binary array to be decrypted
     * @return Return the decrypted data in binary array; or just return the original cipher text if
     * the Android version is not supported
     */
    public static FutureTask<byte[]> decryptLegacy(final String alias, final byte[] cipherText) {
        return _decrypt(alias, alias, cipherText);
    }

    private static FutureTask<byte[]> _decrypt(@NonNull final String aesAlias,
                                               @NonNull final String rsaAlias,
                                               @NonNull final byte[] cipherText) {
        final FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws
                    InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    BadPaddingException,
                    IllegalBlockSizeException {
                if (aesAlias == null || aesAlias.isEmpty()) {
                    throw new IllegalArgumentException("AES alias must not be null");
                }
                if (rsaAlias == null || rsaAlias.isEmpty()) {
                    throw new IllegalArgumentException("RSA alias must not be null");
                }
                if (cipherText.length == 0) {
                    return new byte[0];
                }
                if (!Utilities.androidVersionSupported()) {
                    /*
                     * Cannot use AndroidKeyStore provider. Return the raw input directly.
                     */
                    return cipherText;
                }

                final CompoundedData data;
                try {
                    // Deserialization failures, including rejected classes, are rethrown as
                    // IllegalArgumentException carrying only the message.
                    data = CompoundedData.deserialize(cipherText);
                } catch (final IOException | ClassNotFoundException e) {
                    Log.e(TAG, "Invalid input", e);
                    throw new IllegalArgumentException(e.getMessage());
                }

                // CBC decryption must be given the IV stored at encryption time; with a different
                // IV the first block decrypts wrongly.
                final IvParameterSpec paramSpec = new IvParameterSpec(data.getIV());
                final Cipher cipher = Utilities._getCipher(Cipher.DECRYPT_MODE, AesKeyManagement.AES_MODE, _getAESKey(data), paramSpec);
                return Utilities._aesDecrypt(cipher, data.getCipherText());
            }

            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            private Key _getAESKey(@NonNull final CompoundedData compoundedData)
                    throws InvalidKeyException, BadPaddingException,
                    IllegalBlockSizeException {
                final Key key;
                if (Utilities._canStoreSymmetricKeyInKeyStore()) {
                    // Here the key must already exist. Unlike encryption, no key is generated, so
                    // a missing alias fails with IllegalArgumentException.
                    key = AesKeyManagement._retrieveAESKeyFromKeyStore(aesAlias);
                } else {
                    final KeyPair rsaKeyPair = RsaKeyManagement._retrieveRSAKeyFromKeyStore(rsaAlias);
                    // The wrapped key is unwrapped with the private key, and the resulting raw
                    // bytes become a plain AES key spec.
                    final byte[] aesKey = Utilities._rsaDecrypt(rsaKeyPair.getPrivate(), compoundedData.getAesKey());
                    key = new SecretKeySpec(aesKey, KeyProperties.KEY_ALGORITHM_AES);
                }
                return key;
            }
        });
        new Thread(task).start();
        return task;
    }
}
