/*
 * Holds the AES ciphertext together with the IV the cipher chose. KeyStoreUtils.encryptAes
 * produces it, and KeyStoreEncryptor copies its two arrays into CompoundedData.
 */
package com.calmebex.keystoretool;

/**
 * Class containing result of an encryption operation i.e. the ciphertext & IV used
 */
final class EncryptedBlob {

    private byte[] cipherText;
    private byte[] iv;

    public EncryptedBlob(byte[] cipherText, byte[] iv) {
        // Both arrays are required because CBC decryption needs the IV alongside the ciphertext.
        if (cipherText == null)
            throw new NullPointerException("cipherText must not be null");
        if (iv == null)
            throw new NullPointerException("iv must not be null");

        this.cipherText = cipherText;
        this.iv = iv;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public byte[] getIv() {
        return iv;
    }
}
