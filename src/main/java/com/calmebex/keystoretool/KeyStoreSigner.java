/*
 * Signs data and checks signatures with an RSA key pair kept in the Android KeyStore, using
 * SHA1withRSA. Every public method returns a FutureTask already started on its own thread. Signing
 * loads the pair under the alias or creates it on first use. Verification reads only the
 * certificate stored with the pair and answers false when none exists. The WithAlias variants
 * append the Rsa suffix while the Async variants use the alias as given, so a signature must be
 * checked through the same kind of variant.
 */
package com.calmebex.keystoretool;

import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Utility class to create a RSA key pair used to sign data or verify a signature
 */
public class KeyStoreSigner {

    /**
     * Signing and verification both read this field, so they always agree on the algorithm.
     */
    private static final String signatureAlgorithm = "SHA1withRSA";

    //RSA signature length
    private static final int signatureLength = 256;

    /**
     * Signs given <code>data</code> using RSA private key.
     * Returns 256 byte zeroed array if the KeyStore is not supported
     *
     * @param alias
     * @param data
     * @return signed data
     */
    public static FutureTask<byte[]> signDataWithAlias(String alias, byte[] data) {
        // Example: "user" signs with the pair stored as "userRsa".
        String rsaAlias = RsaKeyManager.toRsaAlias(alias);
        return signData(rsaAlias, data);
    }

    /**
     * Signs given <code>data</code> using RSA private key.
     *
     * @param alias
     * @param data
     * @return signed data
     * @throws IllegalArgumentException
     */
    public static FutureTask<byte[]> signDataAsync(String alias, byte[] data) {
        return signData(alias, data);
    }

    private static FutureTask<byte[]> signData(final String alias, final byte[] data) {
        final FutureTask<byte[]> signTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                // Checks run inside the task, so they reach the caller as an ExecutionException
                // from get(). Empty data is allowed and is signed like any other input.
                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }
                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }

                if (!KeyStoreUtils.isKeyStoreSupported()) {
                    return new byte[signatureLength];
                }

                KeyPair rsaKeyPair;
                try {
                    // A missing pair, or another key type under the alias, leads to generating a
                    // fresh pair, so signing creates the key when needed. Signatures can only be
                    // verified once this pair exists.
                    rsaKeyPair = RsaKeyManager.loadRsaKeyPair(alias);
                } catch (IllegalArgumentException e) {
                    rsaKeyPair = RsaKeyManager.generateRsaKeyPair(alias);
                }

                // A new Signature is created per call because the object holds state across
                // initSign, update and sign.
                Signature s = Signature.getInstance(signatureAlgorithm);
                s.initSign(rsaKeyPair.getPrivate());
                s.update(data);
                return s.sign();
            }
        });

        new Thread(signTask).start();

        return signTask;
    }

    /**
     * Verifies the signature <code>signedData</code> of the given <code>data</code> against the public RSA key.
     * Returns false if the KeyStore is not supported.
     *
     * @param alias
     * @param data
     * @param signedData
     * @return true if the signature <code>signedData</code> is verified successfully, false otherwise
     * @throws IllegalArgumentException
     */

    public static FutureTask<Boolean> verifySignatureWithAlias(String alias, byte[] data, byte[] signedData) {
        // This must use the same suffixing as the signing call; otherwise a different certificate,
        // or none, is looked up.
        String rsaAlias = RsaKeyManager.toRsaAlias(alias);

        return verifySignature(rsaAlias, data, signedData);
    }

    /**
     * Verifies the signature <code>signedData</code> of the given <code>data</code> against the public RSA key.
     * Returns false if the KeyStore is not supported.
     *
     * @param alias
     * @param data
     * @param signedData
     * @return true if the signature <code>signedData</code> is verified successfully, false otherwise
     */

    public static FutureTask<Boolean> verifySignatureAsync(String alias, byte[] data, byte[] signedData) {
        return verifySignature(alias, data, signedData);
    }

    private static FutureTask<Boolean> verifySignature(final String alias, final byte[] data, final byte[] signedData) {
        final FutureTask<Boolean> verifyTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }
                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }

                if (!KeyStoreUtils.isKeyStoreSupported()) {
                    return false;
                }

                // Only the certificate is needed, because verification uses its public key. No key
                // pair is ever created here.
                Certificate certificate = KeyStoreUtils.getCertificate(alias);

                if (certificate == null) {
                    // No certificate means nothing was ever signed under this alias, and that is
                    // answered with false rather than an exception.
                    return false;
                }

                Signature signatureInstance = Signature.getInstance(signatureAlgorithm);
                signatureInstance.initVerify(certificate);
                signatureInstance.update(data);

                // verify returns false on a mismatch. If the signature bytes cannot be processed
                // it throws SignatureException, which reaches the caller through get().
                return signatureInstance.verify(signedData);
            }
        });

        new Thread(verifyTask).start();

        return verifyTask;
    }
}
