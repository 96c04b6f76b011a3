/*
 * Writes objects with Java serialization to files or byte arrays and reads them back. The public
 * methods choose a buffered file stream or an in-memory stream, and they close any file they open.
 * writeObject and readObject do the serialization itself. Bytes from objToSer(Object) are read
 * back with objFromSer(byte[], Class), and a file from objToSer(Object, File) with
 * objFromSer(File, Class).
 */
package com.miriria.m.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Java serialization to and from files and byte arrays.
 */
public final class ObjUtils {

    private ObjUtils() {
    }

    /**
     * Writes obj to file, replacing its content.
     */
    public static void objToSer(Object obj, File file) throws IOException {
        // FileOutputStream truncates an existing file, so its old content is gone even if
        // serialization then fails.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            writeObject(obj, out);
        } finally {
            // Closing the buffered stream also flushes its remaining bytes into the file.
            out.close();
        }
    }

    public static byte[] objToSer(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeObject(obj, out);
        return out.toByteArray();
    }

    /**
     * @throws ClassCastException if the stored object is not a clz
     */
    public static <T> T objFromSer(File file, Class<T> clz) throws IOException, ClassNotFoundException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return readObject(in, clz);
        } finally {
            in.close();
        }
    }

    /**
     * @throws ClassCastException if the stored object is not a clz
     */
    public static <T> T objFromSer(byte[] data, Class<T> clz) throws IOException, ClassNotFoundException {
        return readObject(new ByteArrayInputStream(data), clz);
    }

    private static void writeObject(Object obj, OutputStream out) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(obj);
        // flush pushes the ObjectOutputStream's buffered data into out. Without it,
        // objToSer(Object) could return an incomplete array. oos is left unclosed, so closing out
        // stays with the caller.
        oos.flush();
    }

    private static <T> T readObject(InputStream in, Class<T> clz) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(in);
        // clz.cast throws ClassCastException on a type mismatch, and a stored null passes through
        // as null.
        return clz.cast(ois.readObject());
    }
}
