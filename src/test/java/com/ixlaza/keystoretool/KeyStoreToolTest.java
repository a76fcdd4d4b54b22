/*
 * Checks KeyStoreEncryption, KeyStoreSignature and Utilities. Both the current and the legacy
 * encryption round-trip; decrypt refuses a wrong alias, a legacy blob and plain text; empty input
 * gives empty output; a signature verifies only for its data and alias; and createKey makes two
 * aliases that clearKeyStore removes. Every call returns a FutureTask: get() waits, and a refusal
 * surfaces as an ExecutionException wrapping IllegalArgumentException.
 */
package com.ixlaza.keystoretool;

import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import standin.androidkeystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreToolTest {

    private static final byte[] TEXT = "level 7, 1200 gold".getBytes(StandardCharsets.UTF_8);

    @Before
    public void emptyKeyStore() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        // Empties the store so that no test sees keys another test made; the createKey test's
        // first containKey check counts on that.
        Utilities.clearKeyStore();
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        // The current pair and the legacy pair each round-trip on their own.
        assertArrayEquals(TEXT, KeyStoreEncryption.decrypt("save", KeyStoreEncryption.encrypt("save", TEXT).get()).get());
        assertArrayEquals(TEXT, KeyStoreEncryption.decryptLegacy("save", KeyStoreEncryption.encryptLegacy("save", TEXT).get()).get());
    }

    @Test
    public void decryptFailsUnderAnotherAliasAndForALegacyBlob() throws Exception {
        byte[] blob = KeyStoreEncryption.encrypt("save", TEXT).get();
        // A blob made under save is refused under other.
        assertDecryptRefused(KeyStoreEncryption.decrypt("other", blob));
        // The legacy alias names a key of its own, not the suffixed one.
        assertDecryptRefused(KeyStoreEncryption.decrypt("save", KeyStoreEncryption.encryptLegacy("save", TEXT).get()));
    }

    @Test
    public void decryptRefusesInputThatIsNoBlob() throws Exception {
        // Plain text that encrypt never produced is refused in the same way as a wrong alias.
        assertDecryptRefused(KeyStoreEncryption.decrypt("save", TEXT));
    }

    @Test
    public void emptyInputGivesEmptyOutput() throws Exception {
        // Zero bytes give zero bytes in both directions, with no error and nothing added.
        assertEquals(0, KeyStoreEncryption.encrypt("save", new byte[0]).get().length);
        assertEquals(0, KeyStoreEncryption.decrypt("save", new byte[0]).get().length);
    }

    @Test
    public void verifyAcceptsOnlyTheSignedDataUnderItsAlias() throws Exception {
        byte[] signature = KeyStoreSignature.sign("save", TEXT).get();
        assertTrue(KeyStoreSignature.verify("save", TEXT, signature).get());
        // Different data makes verify return false rather than fail.
        assertFalse(KeyStoreSignature.verify("save", "level 8".getBytes(StandardCharsets.UTF_8), signature).get());
        // No key stands under the bare alias, so the legacy verify finds no certificate.
        assertFalse(KeyStoreSignature.verifyLegacy("save", TEXT, signature).get());

        byte[] legacySignature = KeyStoreSignature.signLegacy("save", TEXT).get();
        // The legacy pair verifies its own signature under the bare alias.
        assertTrue(KeyStoreSignature.verifyLegacy("save", TEXT, legacySignature).get());
    }

    @Test
    public void verifyAcceptsNothingWithoutTheAndroidKeyStore() throws Exception {
        // Kept so that finally can restore it, because Build.VERSION.SDK_INT is a static field
        // that other tests read.
        int sdk = Build.VERSION.SDK_INT;
        // Level 17 comes before API 18, where Android added the AndroidKeyStore, which is the case
        // the test's name describes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            // sign still completes at this level; only verify refuses, by returning false.
            assertFalse(KeyStoreSignature.verify("save", TEXT, KeyStoreSignature.sign("save", TEXT).get()).get());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void createKeyMakesBothKeysAndClearKeyStoreRemovesThem() throws Exception {
        assertFalse(Utilities.containKey("player"));
        // createKey answers true once the keys exist.
        assertTrue(Utilities.createKey("player").get());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // One name gives two aliases, the name plus Aes and the name plus Rsa, while containKey
        // takes the bare name.
        assertTrue(keyStore.containsAlias("playerAes"));
        assertTrue(keyStore.containsAlias("playerRsa"));
        assertTrue(Utilities.containKey("player"));
        // Calling createKey again for an existing name still gives true.
        assertTrue(Utilities.createKey("player").get());

        Utilities.clearKeyStore();
        assertFalse(Utilities.containKey("player"));
        // clearKeyStore leaves no alias at all, not only the player ones.
        assertEquals(0, keyStore.size());
    }

    /**
     * Passes only if the future fails with IllegalArgumentException as its cause; a returned
     * result fails the test.
     */
    private static void assertDecryptRefused(FutureTask<byte[]> decrypt) throws InterruptedException {
        try {
            decrypt.get();
            fail("decrypt gave a result");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }
}
