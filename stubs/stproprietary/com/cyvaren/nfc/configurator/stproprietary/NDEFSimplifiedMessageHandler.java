// Stands in for ST's NFC library: gives the simplified message of an NDEF handler's records.
package com.cyvaren.nfc.configurator.stproprietary;

import com.cyvaren.nfc.configurator.nfc.NDEFLovatoMessage;

public class NDEFSimplifiedMessageHandler {

    private final stnfcndefhandler ndefHandler;

    public NDEFSimplifiedMessageHandler(stnfcndefhandler ndefHandler) {
        this.ndefHandler = ndefHandler;
    }

    /**
     * The message is recognised by its first record; null when it is of no known kind.
     */
    public NDEFSimplifiedMessage getNDEFSimplifiedMessage() {
        if (ndefHandler.getRecordNb(0) == 0 || !NDEFLovatoMessage.isSimplifiedMessage(ndefHandler.gettnf(0), ndefHandler.gettype(0))) {
            return null;
        }
        NDEFLovatoMessage message = new NDEFLovatoMessage();
        message.setNDEFMessage(ndefHandler);
        return message;
    }
}
