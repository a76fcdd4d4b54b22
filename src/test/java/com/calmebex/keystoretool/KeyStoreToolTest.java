/*
 * Checks the calmebex keystore tools: encryption round-trips through both the Async pair and the
 * plain pair, a signature verifies only for the data it signed, and isKeyAvailableAsync creates
 * keys that deleteAllEntries removes. Each test starts with the AndroidKeyStoreProvider registered
 * and the key store emptied, and every operation is awaited with get().
 */
package com.calmebex.keystoretool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import standin.androidkeystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreToolTest {

    private static final byte[] TEXT = "level 7, 1200 gold".getBytes(StandardCharsets.UTF_8);

    @Before
    public void emptyKeyStore() throws Exception {
        // Adding the provider again in later tests does no harm: Security.addProvider returns -1
        // for a provider that is already installed.
        Security.addProvider(new AndroidKeyStoreProvider());
        // Emptying the store first keeps keys made by one test out of the next, which the first
        // keyExists("player") check relies on.
        KeyStoreUtils.deleteAllEntries();
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        assertArrayEquals(TEXT, KeyStoreEncryptor.decryptAsync("save", KeyStoreEncryptor.encryptAsync("save", TEXT).get()).get());
        assertArrayEquals(TEXT, KeyStoreEncryptor.decrypt("save", KeyStoreEncryptor.encrypt("save", TEXT).get()).get());
    }

    @Test
    public void verifyAcceptsOnlyTheSignedData() throws Exception {
        byte[] signature = KeyStoreSigner.signDataWithAlias("save", TEXT).get();
        assertTrue(KeyStoreSigner.verifySignatureWithAlias("save", TEXT, signature).get());
        // Different data under the same alias and signature gives false, not an exception.
        assertFalse(KeyStoreSigner.verifySignatureWithAlias("save", "level 8".getBytes(StandardCharsets.UTF_8), signature).get());

        // The async signer's output is checked with the async verifier, under the same alias.
        signature = KeyStoreSigner.signDataAsync("save", TEXT).get();
        assertTrue(KeyStoreSigner.verifySignatureAsync("save", TEXT, signature).get());
    }

    @Test
    public void isKeyAvailableAsyncMakesTheKeysAndDeleteAllEntriesRemovesThem() throws Exception {
        assertFalse(KeyStoreUtils.keyExists("player"));
        // The first keyExists is false and the later one true, so isKeyAvailableAsync creates the
        // missing keys.
        assertTrue(KeyStoreUtils.isKeyAvailableAsync("player").get());
        assertTrue(KeyStoreUtils.keyExists("player"));

        KeyStoreUtils.deleteAllEntries();
        assertFalse(KeyStoreUtils.keyExists("player"));
    }
}
