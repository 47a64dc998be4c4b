/*
 * Encrypts short strings with an RSA public key embedded as Base64 X.509 text, so that only the
 * holder of the matching private key can read them. Each encrypt call builds a new Cipher and
 * decodes the key again, so nothing is shared between calls. With PKCS#1 v1.5 padding and a
 * 2048-bit key, the UTF-8 bytes of the text can be at most 256 - 11 = 245; longer input makes
 * doFinal throw IllegalBlockSizeException.
 */
package com.cyvaren.nfc.configurator.sam;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSACipher {

    // This 2048-bit key was made for the project and stands in for the support desk's key.
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA189nNJFqsaTDocV5qjXNJXFyKrtcaZAf" +
            "vGbJVmQ+5VvfbdSzDESlbLCfqHqmQ/ErQ6af4/yScsYmC5fUzi7w8OLTFn3r5XIYUoOxfNaVRkRM" +
            "FvCpNOpYNY36IzqSWLQXTCr+fqR3EXaFDvL6Z/PkLMdQuAIx5mF3rwDInX7dqFxRHruzvSbMcZ/B" +
            "MN1EaVEoauG8fxDHU6l13hKv4P0IClHnw2uGXQf2HZ1OHS5pLJeSBTQdQgVePDX/R4HBLxGLHODq" +
            "NgMtq9vD2YD0Pnif0YRTAq2ty6DAZRaBZadMDerhT5hXx/fOed/tbeBFxOYRv09avjgdNOxGHMhd" +
            "Z1xvGQIDAQAB";

    /**
     * RSA/ECB/PKCS1Padding, result in Base64 without line breaks.
     */
    public String encrypt(String text) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
        // The padding is random, so the same text gives a different ciphertext on each call.
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        // NO_WRAP keeps the result on one line, with no newline characters.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeyException {
        try {
            // The constant is one joined string, and DEFAULT decoding reads it as plain Base64.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT));

            return KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (InvalidKeySpecException e) {
            // A malformed key spec is rethrown as InvalidKeyException, so callers handle a single
            // key error type.
            throw new InvalidKeyException(e);
        }
    }
}
