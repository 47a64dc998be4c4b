// Stands in for ST's NFC library: the base of the messages built from an NDEF handler.
package com.cyvaren.nfc.configurator.stproprietary;

import android.nfc.NdefMessage;

public abstract class NDEFSimplifiedMessage {

    private final NDEFSimplifiedMessageType type;

    public NDEFSimplifiedMessage(NDEFSimplifiedMessageType type) {
        this.type = type;
    }

    public NDEFSimplifiedMessageType getType() {
        return type;
    }

    public abstract void setNDEFMessage(stnfcndefhandler ndefHandler);

    public abstract void updateSTNDEFMessage(stnfcndefhandler ndefHandler);

    public abstract NdefMessage getNDEFMessage();
}
