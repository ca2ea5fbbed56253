package com.beldatec.dni;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the ASN.1 decoders: setting the DER value keeps a copy of it and decodes it at once.
 */
public abstract class DecoderObject {
    private byte[] rawDerValue;
    private byte[] defaultTagBytes;

    protected abstract void decodeValue() throws Exception;

    public void setDerValue(byte[] value) throws Asn1Exception {
        if (value == null) throw new Asn1Exception("Valor DER nulo", null);
        // Copied before decodeValue, so decoders work on a value the caller cannot change
        // afterwards.
        rawDerValue = value.clone();
        try {
            decodeValue();
        } catch (Asn1Exception e) {
            // Asn1Exception from a decoder passes through as is. Other failures are wrapped with
            // the class name.
            throw e;
        } catch (Exception e) {
            throw new Asn1Exception("No se ha podido decodificar " + getClass().getSimpleName() + ": " + e, e);
        }
    }

    public byte[] getDerValue() {
        return getRawDerValue();
    }

    public byte[] getRawDerValue() {
        // Returns a fresh copy on every call, or null until a value is set.
        return rawDerValue == null ? null : rawDerValue.clone();
    }

    public byte[] getDefaultTagBytes() {
        return defaultTagBytes;
    }

    protected void setDefaultTagBytes(byte[] defaultTagBytes) {
        this.defaultTagBytes = defaultTagBytes;
    }

    /** The DER objects that follow one another in the value, up to any zero padding at its end. */
    protected List<byte[]> topLevelObjects() throws IOException {
        List<byte[]> objects = new ArrayList<>();
        try (ASN1InputStream input = new ASN1InputStream(rawDerValue)) {
            while (input.available() > 0) {
                // Peeks one byte with mark and reset. A 00 where a tag would start ends the list,
                // even if more bytes follow.
                input.mark(1);
                if (input.read() == 0) break;
                input.reset();
                ASN1Primitive entry = input.readObject();
                // readObject returns null at the end of the stream.
                if (entry == null) break;
                objects.add(entry.getEncoded());
            }
        }
        return objects;
    }
}
