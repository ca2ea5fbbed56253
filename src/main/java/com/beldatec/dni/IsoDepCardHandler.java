package com.beldatec.dni;

import java.io.IOException;

/**
 * Sends APDUs over a card connection; once a secure messaging is set, every command is wrapped
 * with it and every answer unwrapped and checked.
 */
public class IsoDepCardHandler {
    private final BaseConnection connection;
    private SecureMessaging secureMessaging;

    public IsoDepCardHandler(BaseConnection connection) {
        this.connection = connection;
    }

    public SecureMessaging getSecureMessaging() { return secureMessaging; }

    public void setSecureMessaging(SecureMessaging secureMessaging) { this.secureMessaging = secureMessaging; }

    public ResponseAPDU sendApdu(CommandAPDU command) throws IOException, SecureMessagingException {
        try {
            if (secureMessaging == null) return connection.sendApdu(command);
            ResponseAPDU response = connection.sendApdu(secureMessaging.wrap(command));
            // 6987/6988: the card found the secure messaging objects missing or wrong
            if (response.getSw() == 0x6987 || response.getSw() == 0x6988) {
                throw new InvalidCryptographicChecksumException(String.format("SW: 0x%04X", response.getSw()));
            }
            return secureMessaging.unwrap(response);
        } catch (CloneNotSupportedException e) {
            throw new IOException(e);
        }
    }
}
