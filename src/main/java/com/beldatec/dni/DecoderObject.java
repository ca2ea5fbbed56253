package com.beldatec.dni;

/**
 * Base of the ASN.1 decoders: setting the DER value keeps a copy of it and decodes it at once.
 */
public abstract class DecoderObject {
    private byte[] rawDerValue;
    private byte[] defaultTagBytes;

    protected abstract void decodeValue() throws Exception;

    public void setDerValue(byte[] value) throws Asn1Exception {
        if (value == null) throw new Asn1Exception("Valor DER nulo", null);
        rawDerValue = value.clone();
        try {
            decodeValue();
        } catch (Asn1Exception e) {
            throw e;
        } catch (Exception e) {
            throw new Asn1Exception("No se ha podido decodificar " + getClass().getSimpleName() + ": " + e, e);
        }
    }

    public byte[] getDerValue() {
        return getRawDerValue();
    }

    public byte[] getRawDerValue() {
        return rawDerValue == null ? null : rawDerValue.clone();
    }

    public byte[] getDefaultTagBytes() {
        return defaultTagBytes;
    }

    protected void setDefaultTagBytes(byte[] defaultTagBytes) {
        this.defaultTagBytes = defaultTagBytes;
    }
}
