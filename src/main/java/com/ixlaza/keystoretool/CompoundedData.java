/*
 * Holds one encryption result (the ciphertext, its CBC IV and an optional RSA-wrapped AES key) and
 * converts it to bytes and back with Java object serialization. serialize writes the whole object.
 * deserialize reads it back but refuses every class other than this one and byte arrays, so only
 * data of this exact shape is accepted.
 */
package com.ixlaza.keystoretool;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Pack 3 fields into an object, and with serialization support.
 */
final class CompoundedData implements Serializable {
    /**
     * This field is null when the AES key lives in the keystore. It is set only when the key was
     * random and had to be wrapped with RSA.
     */
    private byte[] aesKey;
    private byte[] iv;
    private byte[] cipherText;

    public static byte[] serialize(@NonNull final CompoundedData compoundedData)
            throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(compoundedData);
        // Closing flushes the object stream's buffered output into the byte array before
        // toByteArray reads it.
        objectOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    @NonNull
    public static CompoundedData deserialize(final byte[] bytes)
            throws IOException, ClassNotFoundException {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        final ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                final String name = desc.getName();
                // This is the allow-list: the top object and its three array fields are the only
                // classes the stream may resolve. Any other name aborts with InvalidClassException
                // before a class is loaded.
                if (!CompoundedData.class.getName().equals(name)
                        && !byte[].class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in serialized data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(final String[] interfaces)
                    throws IOException, ClassNotFoundException {
                // Proxy classes never occur in this format, so any proxy descriptor is rejected.
                throw new InvalidClassException("Unexpected proxy class in serialized data");
            }
        };
        // A rejected class surfaces from readObject as InvalidClassException, an IOException,
        // which KeyStoreEncryption turns into IllegalArgumentException.
        final CompoundedData compoundedData = (CompoundedData) objectInputStream.readObject();
        objectInputStream.close();
        return compoundedData;
    }

    @Nullable
    public byte[] getAesKey() {
        // The getters return the stored array itself, not a copy, and the setters likewise keep
        // the caller's array.
        return aesKey;
    }

    public void setAesKey(@NonNull final byte[] aesKey) {
        this.aesKey = aesKey;
    }

    @Nullable
    public byte[] getIV() {
        return iv;
    }

    public void setIV(@NonNull final byte[] iv) {
        this.iv = iv;
    }

    @Nullable
    public byte[] getCipherText() {
        return cipherText;
    }

    public void setCipherText(@NonNull final byte[] cipherText) {
        this.cipherText = cipherText;
    }
}
