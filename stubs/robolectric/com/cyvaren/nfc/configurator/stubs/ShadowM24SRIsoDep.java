// Stands in for the RF link to an M24SR: an IsoDep answered by the M24SRDevice of its tag.
package com.cyvaren.nfc.configurator.stubs;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * List it in @Config(shadows = ...). It extends ShadowBasicTagTechnology, as Robolectric's own
 * ShadowIsoDep does, so that connect, close and isConnected, which IsoDep inherits, reach it.
 */
@Implements(IsoDep.class)
public class ShadowM24SRIsoDep extends ShadowBasicTagTechnology {

    @RealObject
    private IsoDep realIsoDep;
    private boolean connected;

    private M24SRDevice device() {
        return M24SRDevice.of(realIsoDep.getTag());
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        device().connect();
        connected = true;
    }

    @Override
    @Implementation
    protected void close() {
        connected = false;
        device().close();
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        return connected && device().isInField();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!connected) {
            throw new IllegalStateException("Call connect() first!");
        }
        return device().transceive(data);
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        return 255;
    }
}
