/*
 * Computes the MD5 digest of a file's bytes and returns it as lowercase hex text. The file is
 * streamed through MessageDigest in 8 KB chunks, and the HEX table then turns the digest into hex
 * characters. A read failure or a missing MD5 algorithm surfaces as a RuntimeException.
 */
package com.miriria.m.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's content.
 */
public final class MD5Checksum {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MD5Checksum() {
    }

    /**
     * @return the MD5 of the file as 32 lowercase hex digits
     * @throws RuntimeException wrapping an IOException if the file cannot be read
     */
    public static String getMD5Checksum(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buff = new byte[8192];
                int readCount;
                // read returns -1 at end of stream, which ends the loop.
                while ((readCount = in.read(buff)) > 0) {
                    md.update(buff, 0, readCount);
                }
            } finally {
                // Closing in finally releases the file handle even when a read throws.
                in.close();
            }
            byte[] digest = md.digest();
            char[] result = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Each byte yields two characters, high nibble first. For example, byte 0xA7 is
                // -89: -89 >> 4 gives -6 by sign extension, and & 0x0f turns that into 10, which
                // is 'a'. Then -89 & 0x0f gives 7, which is '7'.
                result[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                result[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(result);
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to compute MD5 of " + file, e);
        }
    }
}
