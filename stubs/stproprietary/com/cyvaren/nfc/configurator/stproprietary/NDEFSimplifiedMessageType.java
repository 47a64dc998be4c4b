// Stands in for ST's NFC library: the kinds of simplified NDEF messages.
package com.cyvaren.nfc.configurator.stproprietary;

public enum NDEFSimplifiedMessageType {
    NDEF_SIMPLE_MSG_TYPE_LOVATO
}
