/*
 * Static helpers that drain an InputStream or Reader in 4096-unit chunks into a byte array or
 * String; none of them close the streams they are given.
 */
package com.miriria.m.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class StreamUtil {

    /**
     * Copies until read returns -1 at end of stream and returns the same output object with its
     * own type, so toByteArray can use it directly.
     */
    public static <T extends OutputStream> T copy(InputStream in, T out) throws IOException {

        byte[] buff = new byte[4096];
        int readCount = 0;
        while ((readCount = in.read(buff)) > 0) {
            out.write(buff, 0, readCount);
        }
        return out;
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream baos = copy(in, new ByteArrayOutputStream());
        return baos.toByteArray();
    }

    /**
     * Decodes with the platform default charset; the encoding overload takes an explicit charset
     * name.
     */
    public static String toString(InputStream in) throws IOException {

        ByteArrayOutputStream baos = copy(in, new ByteArrayOutputStream());
        return baos.toString();
    }

    public static String toString(InputStream in, String encoding) throws IOException{
        ByteArrayOutputStream baos = copy(in, new ByteArrayOutputStream());
        return baos.toString(encoding);
    }

    /**
     * Reads characters rather than bytes, so no charset decoding happens here.
     */
    public static String toString(Reader in) throws IOException{
        char[] buff = new char[4096];
        int readCount = 0;
        StringBuilder sb = new StringBuilder();
        while ((readCount = in.read(buff)) > 0) {
            sb.append(buff, 0, readCount);
        }
        return sb.toString();
    }

}
