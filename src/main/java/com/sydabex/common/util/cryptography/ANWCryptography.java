package com.sydabex.common.util.cryptography;

/**
 * Symmetric stream cipher (RC4) of the "?P=" link parameter: the same call with the same key
 * encrypts and decrypts.
 */
public class ANWCryptography {

    public static byte[] crypt(byte[] data, byte[] key) {
        int[] state = new int[256];
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int swap = state[i];
            state[i] = state[j];
            state[j] = swap;
        }

        byte[] result = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + state[i]) & 0xFF;
            int swap = state[i];
            state[i] = state[j];
            state[j] = swap;
            result[n] = (byte) (data[n] ^ state[(state[i] + state[j]) & 0xFF]);
        }
        return result;
    }
}
