/*
 * Signs data and checks signatures with an RSA key pair held in AndroidKeyStore, running each
 * operation on its own thread and returning a FutureTask. Signing uses the pair's private key and
 * creates the pair on first use through RsaKeyManagement. Verification reads only the certificate
 * stored under the alias and never creates a key. The non-legacy methods add the RSA suffix to the
 * alias, so a signature made with sign must be checked with verify, and one made with signLegacy
 * with verifyLegacy.
 */
package com.ixlaza.keystoretool;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class KeyStoreSignature {

    /**
     * The signature size in bytes.
     */
    private static final int SignatureSize = 256;

    /**
     * The signature algorithm
     */
    private static final String Algorithm = "SHA1withRSA";

    /**
     * Sign the specified data with the specified key and return the
     * signature.
     *
     * @param alias           The name of the key for signing
     * @param data            The binary array to be signed
     * @return                The signature binary array
     */
    public static FutureTask<byte[]> sign(final String alias, final byte[] data) {
        return _sign(RsaKeyManagement._appendSuffix(alias), data);
    }
    /**
     * This API keeps the legacy key alias without suffix.
     *
     * @param alias           The name of the key for signing
     * @param data            The binary array to be signed
     * @return                The signature binary array
     */
    public static FutureTask<byte[]> signLegacy(final String alias, final byte[] data) {
        return _sign(alias, data);
    }

    private static FutureTask<byte[]> _sign(final String alias, final byte[] data) {
        final FutureTask<byte[]> task = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                // The checks run inside the task, so these errors reach the caller from get()
                // wrapped in ExecutionException.
                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }
                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }
                if (!Utilities.androidVersionSupported()) {
                    /*
                     * Cannot use AndroidKeyStore provider. Just return a fixed size dummy
                     * signature.
                     */
                    return new byte[SignatureSize];
                }

                KeyPair keyPair;
                try {
                    // A missing alias means first use, so a new pair is generated and stored under
                    // it.
                    keyPair = RsaKeyManagement._retrieveRSAKeyFromKeyStore(alias);
                } catch (final IllegalArgumentException e) {
                    // Cannot find matched key, then create one
                    keyPair = RsaKeyManagement._generateRSAKey(alias);
                }
                final Signature s = Signature.getInstance(Algorithm);
                // Only the private half is needed to sign; the public key returned by the lookup
                // is unused here.
                s.initSign(keyPair.getPrivate());
                s.update(data);
                return s.sign();
            }
        });

        new Thread(task).start();
        return task;
    }

    /**
     * Verify the given signature against the specified data and return
     * a boolean of the result.
     *
     * @param alias           The name of the key for signing
     * @param data            The binary array that was signed
     * @param signatureBytes  The signature binary array
     * @return                Whether to pass the signature verification
     */
    public static FutureTask<Boolean> verify(final String alias, final byte[] data,
                                             final byte[] signatureBytes) {
        return _verify(RsaKeyManagement._appendSuffix(alias), data, signatureBytes);
    }

    /**
     * This API keeps the legacy key alias without suffix.
     *
     * @param alias           The name of the key for signing
     * @param data            The binary array that was signed
     * @param signatureBytes  The signature binary array
     * @return                Whether to pass the signature verification
     */
    public static FutureTask<Boolean> verifyLegacy(final String alias, final byte[] data,
                                                   final byte[] signatureBytes) {
        return _verify(alias, data, signatureBytes);
    }

    private static FutureTask<Boolean> _verify(final String alias, final byte[] data,
                                               final byte[] signatureBytes) {
        final FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }

                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }

                if (!Utilities.androidVersionSupported()) {
                    /*
                     * Cannot use AndroidKeyStore provider, so nothing can be verified. Return false.
                     */
                    return false;
                }

                // Exceptions from loading the keystore or from the signature engine propagate out
                // of call and reach the caller wrapped in ExecutionException.
                KeyStore keyStore = Utilities._loadKeyStore();
                final Certificate certificate = keyStore.getCertificate(alias);
                // No entry under the alias yields false rather than an error, and no key is
                // generated.
                if (certificate == null) {
                    return false;
                }

                final Signature s = Signature.getInstance(Algorithm);
                // Verification uses the public key embedded in the certificate, which was created
                // alongside the private key in RsaKeyManagement.
                s.initVerify(certificate);
                s.update(data);
                // A malformed signature can make verify throw SignatureException instead of
                // returning false.
                return s.verify(signatureBytes);
            }
        });

        new Thread(task).start();
        return task;
    }
}
