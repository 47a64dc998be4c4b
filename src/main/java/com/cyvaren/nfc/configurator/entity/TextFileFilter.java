package com.cyvaren.nfc.configurator.entity;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts the .txt files, whatever the case of the extension.
 */
public class TextFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        // Locale.ROOT keeps the lowercasing independent of the device language. A folder named
        // like "x.txt" is accepted too.
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".txt");
    }
}
