package com.beldatec.dni;

import java.io.IOException;

/**
 * Base of the APDU commands: holds the header, builds the command from getData() and the expected
 * length, sends it through an IsoDepCardHandler and keeps the answer and its status word.
 */
public abstract class ApduBuilder {
    /**
     * The class byte stays 0x00 unless the six-argument constructor sets it.
     */
    private int cla = 0x00;
    private int ins;
    private int p1;
    private int p2;
    /** Expected response length (Le); 0 asks for all the card has (Le 00), -1 for none. */
    private int le;
    private final String name;
    private byte[] responseBytes;
    private int sw;
    private String errorMsg;

    protected ApduBuilder(String name) {
        this.name = name;
    }

    protected ApduBuilder(int ins, int p1, int p2, String name) {
        this(name);
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    protected ApduBuilder(int cla, int ins, int p1, int p2, int le, String name) {
        this(ins, p1, p2, name);
        this.cla = cla;
        this.le = le;
    }

    public abstract void checkErrors() throws IOException;

    public abstract byte[] getData();

    public void setINS(int ins) { this.ins = ins; }

    public void setP1(int p1) { this.p1 = p1; }

    public void setP2(int p2) { this.p2 = p2; }

    public void setLe(int le) { this.le = le; }

    public String getName() { return name; }

    public CommandAPDU getCommand() {
        // Maps le to CommandAPDU's ne. A positive le goes through unchanged, 0 becomes 256 so Le
        // 00 is sent, and a negative le becomes 0 so no Le is sent.
        return new CommandAPDU(cla, ins, p1, p2, getData(), le > 0 ? le : le < 0 ? 0 : 256);
    }

    /** Sends the command, keeps data and status word, then lets the command check them. */
    public void send(IsoDepCardHandler idch) throws IOException, SecureMessagingException {
        // If sending throws, sw and the answer keep the values of the previous send.
        ResponseAPDU response = idch.sendApdu(getCommand());
        sw = response.getSw();
        responseBytes = response.getAnswer();
        // Cleared before checkErrors, so a message from an earlier send never outlives it.
        errorMsg = null;
        checkErrors();
    }

    /** The data of the answer, without the status word. */
    public byte[] getResponse() { return responseBytes; }

    /**
     * This and getResponse both hand out the stored array itself, not a copy.
     */
    public byte[] getResponseBytes() { return responseBytes; }

    public void setResponseBytes(byte[] responseBytes) { this.responseBytes = responseBytes; }

    public int getSw() { return sw; }

    /**
     * Low byte of the status word: 0x6A82 gives 0x82.
     */
    public int getSw2() { return sw & 0xFF; }

    public String getErrorMsg() { return errorMsg; }

    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
}
