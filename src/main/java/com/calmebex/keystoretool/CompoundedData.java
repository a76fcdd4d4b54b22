/*
 * Bundles ciphertext, IV and an optional RSA-wrapped AES key into one Java-serialized byte array.
 * KeyStoreEncryptor returns that array from encryption and parses it back before decryption.
 * serialize writes with a plain ObjectOutputStream. deserialize reads through
 * ClassDescriptorInputStream, which maps any stored class whose name contains CompoundedData onto
 * this class and refuses every class other than this one and byte[].
 */
package com.calmebex.keystoretool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Class with attributes for data (cipherText and IV) and a wrapped AES key to simplify serialization
 */
final class CompoundedData implements Serializable {

    /**
     * RSA-encrypted raw AES key bytes; null for data encrypted on API 23 and above, where the key
     * stays in the KeyStore.
     */
    private byte[] aesKey;

    private byte[] cipherText;

    private byte[] iv;

    public CompoundedData() {
    }

    /**
     * Deserializes data
     *
     * @param bytes the data to deserialize
     * @return an instance of {@link CompoundedData}
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static CompoundedData deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream in = new ClassDescriptorInputStream(bis);
        // resolveClass lets only CompoundedData or byte[] through. A stream whose root object is a
        // byte[] would therefore fail this cast with ClassCastException.
        CompoundedData data = (CompoundedData) in.readObject();
        in.close();
        return data;
    }

    /**
     * Serializes data
     *
     * @param data
     * @return the serialized data in bytes
     * @throws IOException
     */
    public static byte[] serialize(CompoundedData data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(data);
        out.close();
        // The byte array is read after close so that the object stream's buffered output has been
        // flushed into bos.
        return bos.toByteArray();
    }

    public byte[] getAesKey() {
        return aesKey;
    }

    public void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public void setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    /**
     * {@link ObjectInputStream} class that can relocate {@link CompoundedData} class to ensure constant serialVersionUID
     */
    public static final class ClassDescriptorInputStream extends ObjectInputStream {

        public ClassDescriptorInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            //if different packages or minification is used, relocate CompoundedData class descriptor to ensure constant serialVersionUID
            ObjectStreamClass osc = super.readClassDescriptor();
            // The match is a substring test, so a stream naming x.y.CompoundedData gets this
            // class's descriptor and its serialVersionUID. Other descriptors pass through
            // unchanged and still face resolveClass.
            return osc.getName().contains("CompoundedData") ? ObjectStreamClass.lookup(CompoundedData.class) : osc;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            String name = desc.getName();
            // Allow-list: only this class and byte[] (the type of all three fields) may be
            // created, and anything else aborts the read.
            if (name.equals(CompoundedData.class.getName()) || name.equals(byte[].class.getName())) {
                return super.resolveClass(desc);
            }
            throw new InvalidClassException(name, "Unexpected class in serialized data");
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
            // Dynamic proxies are never part of this format, so any proxy descriptor ends the
            // read.
            throw new InvalidClassException("Unexpected proxy class in serialized data");
        }
    }
}
