/*
 * Builds an RSA cipher, with the provider's default mode and padding, ready to decrypt with the
 * given private key.
 */
package com.tellelor.util;

import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * Cipher factory.
 */
public class Crypto {

    public static Cipher createRSADecryptionCipher(PrivateKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher;
    }
}
