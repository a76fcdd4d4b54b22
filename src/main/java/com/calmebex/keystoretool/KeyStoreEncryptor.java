/*
 * Public entry point for hybrid encryption. Every call returns a FutureTask already running on a
 * new thread, and get() yields the result or the wrapped exception. Encryption picks an AES key
 * (loaded or generated in the KeyStore on API 23+, random in memory below), encrypts the data,
 * wraps an in-memory key with an RSA public key, and serializes everything via CompoundedData.
 * Decryption reverses these steps. encrypt/decrypt use the alias as given, while
 * encryptAsync/decryptAsync add the Aes or Rsa suffix, so data must be decrypted through the
 * matching pair.
 */
package com.calmebex.keystoretool;

import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class with utility methods for encrypting and decrypting data
 * <br/>
 * <br/>
 * <br/> Usage:
 * <ul>
 *     <li> Encrypt data
 *     <pre>
 *         {@code
 *     FutureTask<byte[]> encryptTask = KeyStoreEncryptor.encryptAsync(alias,inputData);
 *     try {
 *     	byte[] encryptedData = encryptTask.get();
 *     } catch (InterruptedException | ExecutionException e) {
 *     	e.printStackTrace();
 *     }
 *         }
 *     </pre>
 *     </li>
 *     <li> Decrypt data
 *     <pre>
 *         {@code
 *     FutureTask<byte[]> decryptTask = KeyStoreEncryptor.decryptAsync(alias,inputData);
 *     try {
 *     	byte[] decryptedData = decryptTask.get();
 *     } catch (InterruptedException | ExecutionException e) {
 *     	e.printStackTrace();
 *     }
 *         }
 *     </pre>
 *     </li>
 * </ul>
 */
public final class KeyStoreEncryptor {

    private final static String logTag = "KeyStoreEncryption";

    /**
     * Returns a task to decrypt the input data with AES & RSA key having the same specified <code>alias</code>
     *
     * <br/>Used to decrypt data encrypted with {@link #encrypt(String, byte[])}
     *
     * @param alias
     * @param data  the data to decrypt
     * @return a future task to decrypt the data
     * @see {@link #encrypt(String, byte[])} for more information
     */
    public static FutureTask<byte[]> decrypt(String alias, byte[] data) {
        // One alias serves as both the AES and the RSA alias. This matches encrypt, which stores
        // whichever key type the API level needs under the unchanged alias.
        return createDecryptTask(alias, alias, data);
    }

    /**
     * Returns a task to decrypt the input data
     *
     * <br/>Used to decrypt data if using {@link #encryptAsync}
     *
     * @param aesAlias
     * @param rsaAlias
     * @param encryptedData the data to decrypt
     * @return a future task to decrypt the data in byte[] format
     */
    private static FutureTask<byte[]> createDecryptTask(final String aesAlias, final String rsaAlias, final byte[] encryptedData) {
        // The Callable runs on the thread started at the end of this method. Argument checks also
        // happen inside it, so bad input reaches the caller as an ExecutionException from get()
        // rather than from this call.
        final FutureTask<byte[]> decryptTask = new FutureTask<>(new Callable<byte[]>() {
            public byte[] call() throws IllegalArgumentException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
                if (aesAlias == null || aesAlias.isEmpty()) {
                    throw new IllegalArgumentException("AES alias must not be null");
                }
                if (rsaAlias == null || rsaAlias.isEmpty()) {
                    throw new IllegalArgumentException("RSA alias must not be null");
                }

                // Empty input returns an empty result, mirroring encryption, which returns empty
                // output for empty data. A null array throws NullPointerException here.
                if (encryptedData.length == 0) {
                    return new byte[0];
                }

                if (!KeyStoreUtils.isKeyStoreSupported()) {
                    return encryptedData;
                }

                CompoundedData data;
                try {
                    data = CompoundedData.deserialize(encryptedData);
                } catch (IOException | ClassNotFoundException e) {
                    Log.e(logTag, "Invalid input", e);
                    // Malformed or foreign bytes become an IllegalArgumentException carrying only
                    // the message; the full cause is logged just above.
                    throw new IllegalArgumentException(e.getMessage());
                }

                SecretKey aesKey = resolveAesKey(data);

                // A wrong key or altered ciphertext fails inside decryptAes and reaches the caller
                // as IllegalArgumentException.
                return KeyStoreUtils.decryptAes(aesKey, data.getCipherText(), data.getIv());
            }

            /**
             * Resolves the AES key used to decrypt the data.
             * <ul>
             *         <li> if SDK Version < 23, the key is decrypted with the RSA private key.</li>
             *         <li> Else, the key is loaded</li>
             * </ul>
             *
             * @param encryptedData the data to decrypt
             * @return the resolved AES key
             */
            private SecretKey resolveAesKey(CompoundedData encryptedData) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
                SecretKey aesKey;
                // This branch must match the one taken at encryption time. Data from API 23+
                // carries no wrapped key, and data from older devices has no AES entry in the
                // KeyStore.
                if (!KeyStoreUtils.isMarshmallowOrAbove()) {
                    //RSA method
                    KeyPair rsaKeyPair = RsaKeyManager.loadRsaKeyPair(rsaAlias);
                    // aesKey holds the RSA-encrypted 16-byte key written by wrapKeyWithRsa. Its
                    // decrypted bytes become a plain in-memory AES key.
                    byte[] aesKeyRaw = KeyStoreUtils.decryptRsa(rsaKeyPair.getPrivate(), encryptedData.getAesKey());
                    aesKey = new SecretKeySpec(aesKeyRaw, "AES");
                } else {
                    aesKey = AesKeyManager.loadAesKey(aesAlias);
                }
                return aesKey;
            }
        });
        // The task starts immediately on its own new thread; get() blocks until it finishes.
        new Thread(decryptTask).start();
        return decryptTask;

    }

    /**
     * Returns a task to encrypt the input data with AES & RSA key having the same specified <code>alias</code>
     *
     * <br/>The data can be decrypted with {@link #decrypt(String, byte[])}
     *
     * @param alias
     * @param data  the data to encrypt
     * @return a future task to encrypt the data
     * @see {@link #encryptAsync(String, byte[])} for more information
     */
    public static FutureTask<byte[]> encrypt(String alias, byte[] data) {
        // The alias is used unchanged for either key type, unlike encryptAsync, so decrypt rather
        // than decryptAsync must read the result.
        return createEncryptTask(alias, data);
    }

    /**
     * Returns a task to encrypt the specified <code>data</code>
     * <ul>
     *         <li> If SDK version is >= 23 then a key is generated and loaded if exists.</li>
     *         <li> Otherwise for older devices, a random AES key is generated then encrypted with an RSA key pair</li>
     * </ul>
     *
     * @param alias
     * @param data  the data to encrypt
     * @return a future task to encrypt the data
     * @see {@link #encrypt(String, byte[])} to encrypt using the given alias as is
     */
    public static FutureTask<byte[]> encryptAsync(String alias, byte[] data) {
        FutureTask<byte[]> encryptTask;
        // Example: alias "user" encrypts with the AES entry "userAes" on API 23+ and wraps with
        // the RSA pair "userRsa" below. decryptAsync derives both names so it can take either
        // path.
        if (KeyStoreUtils.isMarshmallowOrAbove()) {
            encryptTask = createEncryptTask(AesKeyManager.toAesAlias(alias), data);
        } else {
            encryptTask = createEncryptTask(RsaKeyManager.toRsaAlias(alias), data);
        }
        return encryptTask;
    }

    /**
     * Returns a task to decrypt the specified <code>encryptedData</code>
     *
     * @param alias
     * @param encryptedData the data to decrypt
     * @return a future task to decrypt the data
     * @see {@link #encryptAsync(String, byte[])} for more details
     */
    public static FutureTask<byte[]> decryptAsync(String alias, byte[] encryptedData) {
        return createDecryptTask(AesKeyManager.toAesAlias(alias), RsaKeyManager.toRsaAlias(alias), encryptedData);
    }

    /**
     * Returns a task to encrypt the specified <code>data</code>
     * <ul>
     *     <li> If SDK version is >= 23, the AES key with <code>alias</code> is loaded, or generated if it doesn't exist</li>
     *     <li> Otherwise a random AES key is generated and encrypted with an RSA key pair</li>
     *     <li> If the RSA key pair doesn't exist, it is created</li>
     * </ul>
     *
     * @param alias
     * @param data  the data to encrypt
     * @return a future task to encrypt the data
     */
    private static FutureTask<byte[]> createEncryptTask(final String alias, final byte[] data) {
        final FutureTask<byte[]> encryptTask = new FutureTask<>(new Callable<byte[]>() {
            public byte[] call() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException {
                // Validation happens inside the task, so failures surface through get().
                if (alias == null || alias.isEmpty()) {
                    throw new IllegalArgumentException("alias must not be null");
                }

                // Zero-length input gives zero-length output without creating or loading any key.
                // Null data throws NullPointerException here.
                if (data.length == 0) {
                    return new byte[0];
                }

                if (!KeyStoreUtils.isKeyStoreSupported()) {
                    return data;
                }

                SecretKey aesKey;
                if (KeyStoreUtils.isMarshmallowOrAbove()) {

                    try {
                        // loadAesKey signals both a missing entry and a non-secret key under the
                        // alias with IllegalArgumentException. Either one leads to generating a
                        // KeyStore key with that alias.
                        aesKey = AesKeyManager.loadAesKey(alias);
                    } catch (IllegalArgumentException e) {
                        aesKey = AesKeyManager.generateKeyStoreAesKey(alias);
                    }
                } else {
                    // Below API 23 each call gets a fresh random key, which is why the key must
                    // travel wrapped alongside its ciphertext.
                    aesKey = AesKeyManager.generateRandomAesKey();
                }

                // No IV is supplied, so the CBC cipher picks a random one. The blob returns it so
                // it can be stored for decryption.
                EncryptedBlob encryptedData = KeyStoreUtils.encryptAes(aesKey, data);

                /**
                 *  Do not wrap AES key with RSA if SDK >= 23 since the AES will be wrapped by SDK in keystore and
                 *  the alias will be the same so we don't need to store in {@link CompoundedData}
                 */
                byte[] encryptedAES = null;
                if (!KeyStoreUtils.isMarshmallowOrAbove()) {
                    encryptedAES = wrapKeyWithRsa(aesKey);
                }

                // encryptedAES stays null on API 23+, so the serialized aesKey field is null there
                // and resolveAesKey loads the KeyStore key instead.
                return serializeBlob(encryptedData.getCipherText(), encryptedData.getIv(), encryptedAES);
            }

            /**
             * Wraps the given aes key with RSA. If RSA key pair with the <code>alias</code> is not found, it is created.
             *
             * @param aesKey
             * @return wrapped key in byte array
             */
            private byte[] wrapKeyWithRsa(Key aesKey) throws InvalidKeyException {
                KeyPair rsaKeyPair;

                try {
                    // The RSA pair is created on first use, so the first encryption below API 23
                    // also generates the pair under this alias.
                    rsaKeyPair = RsaKeyManager.loadRsaKeyPair(alias);
                } catch (IllegalArgumentException e) {
                    rsaKeyPair = RsaKeyManager.generateRsaKeyPair(alias);
                }

                // getEncoded works here because below API 23 the key is a SecretKeySpec held in
                // memory. Its 16 raw bytes are what gets RSA-encrypted.
                return KeyStoreUtils.encryptRsa(rsaKeyPair.getPublic(), aesKey.getEncoded());
            }

            /**
             * Serializes <code>cipherText</code> & <code>iv</code> & <code>encryptedAES</code> using {@link CompoundedData} & {@link CompoundedData#serialize }
             *
             * @param cipherText
             * @param iv
             * @param encryptedAES
             * @return serialized byte array
             */
            private byte[] serializeBlob(byte[] cipherText, byte[] iv, byte[] encryptedAES) throws IOException {
                // All three fields are written as one object graph. The setter order has no
                // effect, and a null encryptedAES is stored as null.
                CompoundedData blobsContainer = new CompoundedData();
                blobsContainer.setCipherText(cipherText);
                blobsContainer.setIv(iv);
                blobsContainer.setAesKey(encryptedAES);

                return CompoundedData.serialize(blobsContainer);
            }
        });
        new Thread(encryptTask).start();
        return encryptTask;
    }
}
