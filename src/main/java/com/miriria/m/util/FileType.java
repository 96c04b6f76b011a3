/*
 * Identifies a file's format from its first bytes by matching them against signatures held by each
 * constant, where a constant may hold several alternative byte sequences. The File overload opens
 * a stream, hands it to the stream overload and closes it afterwards. The stream overload reads
 * four bytes and tries constants in declaration order, returning the first match or else UNKNOWN.
 */
package com.miriria.m.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public enum FileType {
    UNKNOWN(new int[] {0, 0, 0, 0}),
    TIF(new int[][] {
            {0x4D, 0x4D, 0x00, 0x2A},
            {0x49, 0x49, 0x2A, 0x00},
            {0x49, 0x49, 0x4E, 0x31}
    }),
    ZIP(new int[] {0x50, 0x4B, 0x03, 0x04}),
    PDF(new int[] {0x25, 0x50, 0x44, 0x46}),
    GZIP(new int[] {0x1f, 0x8b}),
    JPEG(new int[] {0xFF, 0xD8, 0xFF});

    int[][] magicNumbers;

    FileType(int[][] magicNumbers) {
        this.magicNumbers = magicNumbers;
    }

    /**
     * Wraps a single signature as a one-row table, so checkType treats every constant the same
     * way.
     */
    FileType(int[] magicNumber) {
        this.magicNumbers = new int[1][];
        this.magicNumbers[0] = magicNumber;
    }

    public static FileType detect(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            return detect(is);
        } finally {
            SafeMethods.close(is);
        }
    }

    /**
     * Consumes up to four bytes from the stream. If the first read returns fewer than four, the
     * result is UNKNOWN without any comparison.
     */
    public static FileType detect(InputStream is) throws IOException {
        byte[] buffer = new byte[4];
        if (is.read(buffer) >= 4) {
            for (FileType t : FileType.values()) {
                if (checkType(buffer, t)) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }

    private static boolean checkType(byte[] buffer, FileType t) {
        for (int i=0; i < t.magicNumbers.length; i++) {
            boolean equals = true;
            for (int j=0; j < t.magicNumbers[i].length; j++) {
                // The mask turns the signed byte into 0 to 255, so 0x8B, read as -117, compares
                // equal to 0x8b. Only as many bytes as the signature has are checked, so GZIP
                // matches on two bytes.
                if ((buffer[j] & 0xFF) != t.magicNumbers[i][j]) {
                    equals = false;
                }
            }
            if (equals) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints the detected type of one fixed local file.
     */
    public static void main(String[] args) throws IOException {
        File file = new File("C:/sample/client/client.jar");
        System.out.println(detect(file));
    }
}
