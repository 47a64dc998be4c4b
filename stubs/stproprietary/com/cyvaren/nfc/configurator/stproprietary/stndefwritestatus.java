// Stands in for ST's NFC library: the result of an NDEF write.
package com.cyvaren.nfc.configurator.stproprietary;

public enum stndefwritestatus {
    WRITE_STATUS_OK,
    WRITE_STATUS_ONGOING,
    WRITE_STATUS_ERR_PASSWORD_REQUIRED,
    WRITE_STATUS_ERR_TAG_LOST,
    WRITE_STATUS_ERR_IO,
    WRITE_STATUS_ERR_MALFORMED_STRUCTURE,
    WRITE_STATUS_ERR_READ_ONLY_TAG,
    WRITE_STATUS_ERR_NOT_SUPPORTED
}
