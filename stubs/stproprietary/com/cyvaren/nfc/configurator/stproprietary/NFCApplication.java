// Stands in for ST's NFC library: the application that holds the current tag.
package com.cyvaren.nfc.configurator.stproprietary;

import android.app.Application;

public class NFCApplication extends Application {

    private static NFCApplication application;
    private NFCTag currentTag;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public static NFCApplication getApplication() {
        return application;
    }

    public NFCTag getCurrentTag() {
        return currentTag;
    }

    public void setCurrentTag(NFCTag currentTag) {
        this.currentTag = currentTag;
    }
}
