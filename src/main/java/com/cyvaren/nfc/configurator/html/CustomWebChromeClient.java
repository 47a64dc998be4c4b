/*
 * Routes every console message from the pages to the debug log as "text (source:line)", under the
 * same log tag that NfcActivity uses.
 */
package com.cyvaren.nfc.configurator.html;

import android.content.Context;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Sends the pages' console messages to the log.
 */
public class CustomWebChromeClient extends WebChromeClient {

    public CustomWebChromeClient(Context context) {
        super();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("cyvaren.nfc", consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        // Returning true tells the WebView the message has been handled.
        return true;
    }
}
