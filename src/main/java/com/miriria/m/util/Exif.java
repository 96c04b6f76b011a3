package com.miriria.m.util;

/**
 * Reads the orientation tag of a JPEG's EXIF block straight from the bytes.
 */
public class Exif {

    private static final int TAG_ORIENTATION = 0x0112;

    /**
     * Returns the clockwise rotation in degrees (0, 90, 180 or 270) stored in the JPEG's EXIF
     * orientation tag. Anything that is not a JPEG with that tag, including an empty array, gives
     * 0.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return 0;
        }
        // Walk the segments after SOI: each is FF, marker, 2-byte big-endian length (which counts
        // itself) and data. EXIF sits in an APP1 segment before the image data starts.
        int pos = 2;
        while (pos + 4 <= jpeg.length) {
            if ((jpeg[pos] & 0xFF) != 0xFF) {
                return 0;
            }
            int marker = jpeg[pos + 1] & 0xFF;
            if (marker == 0xFF) {
                // Fill byte before a marker.
                pos++;
                continue;
            }
            if (marker == 0xD9 || marker == 0xDA) {
                // End of image or start of scan: no EXIF block.
                return 0;
            }
            int length = read(jpeg, pos + 2, 2, false);
            int end = pos + 2 + length;
            if (length < 2 || end > jpeg.length) {
                return 0;
            }
            int data = pos + 4;
            if (marker == 0xE1 && length >= 8 && read(jpeg, data, 4, false) == 0x45786966
                    && read(jpeg, data + 4, 2, false) == 0) {
                // "Exif\0\0" is followed by a TIFF header.
                return getTiffOrientation(jpeg, data + 6, end);
            }
            pos = end;
        }
        return 0;
    }

    /**
     * Looks the orientation tag up in IFD0 of the TIFF block from tiff to end.
     */
    private static int getTiffOrientation(byte[] b, int tiff, int end) {
        if (tiff + 8 > end) {
            return 0;
        }
        boolean littleEndian;
        int byteOrder = read(b, tiff, 2, false);
        if (byteOrder == 0x4949) {
            littleEndian = true;
        } else if (byteOrder == 0x4D4D) {
            littleEndian = false;
        } else {
            return 0;
        }
        if (read(b, tiff + 2, 2, littleEndian) != 42) {
            return 0;
        }
        long ifdOffset = read(b, tiff + 4, 4, littleEndian) & 0xFFFFFFFFL;
        if (ifdOffset < 8 || tiff + ifdOffset + 2 > end) {
            return 0;
        }
        int ifd = (int) (tiff + ifdOffset);
        int count = read(b, ifd, 2, littleEndian);
        for (int i = 0; i < count; i++) {
            // Entries are 12 bytes: tag, type, count, value. A SHORT value sits in the first two
            // bytes of the value field.
            int entry = ifd + 2 + 12 * i;
            if (entry + 12 > end) {
                return 0;
            }
            if (read(b, entry, 2, littleEndian) == TAG_ORIENTATION) {
                switch (read(b, entry + 8, 2, littleEndian)) {
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    private static int read(byte[] b, int offset, int length, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int idx = littleEndian ? offset + length - 1 - i : offset + i;
            value = (value << 8) | (b[idx] & 0xFF);
        }
        return value;
    }
}
