/*
 * libitmc: native side of com.miriria.m.opencv.NativeTiffUtils.
 *
 * Writes an android.graphics.Bitmap as a single-page 1-bit TIFF with CCITT G4 compression
 * through libtiff. The pixels are read through the Bitmap's own Java methods (getWidth,
 * getHeight, getPixels), so any Bitmap works, also one that is not backed by an NDK bitmap.
 *
 * Build (needs Debian's libtiff-dev):
 *   JAVA_HOME=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o libitmc.so src/main/jni/native_tiff.c -ltiff
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <tiffio.h>

/* A pixel darker than this (0-255) is black. */
#define BLACK_THRESHOLD 128

static void throwRuntime(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

/*
 * With forceBinary every pixel is thresholded on its luminance (0.299 R + 0.587 G + 0.114 B);
 * without it the bitmap is taken to be black and white already and only the red channel is
 * looked at. Black is stored as 1 (PHOTOMETRIC_MINISWHITE), as G4 expects.
 *
 * Returns 0; on a TIFF error a RuntimeException is thrown and -1 returned, and a Java exception
 * from getPixels is left pending.
 */
JNIEXPORT jlong JNICALL
Java_com_miriria_m_opencv_NativeTiffUtils_nativeWriteBinaryTiff(JNIEnv *env, jclass clazz,
        jobject bitmap, jstring fileName, jboolean forceBinary, jfloat dpiHor, jfloat dpiVer) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || getPixels == NULL) {
        return -1;
    }
    jint width = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint height = (*env)->CallIntMethod(env, bitmap, getHeight);

    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    TIFF *tif = TIFFOpen(path, "w");
    if (tif == NULL) {
        throwRuntime(env, "could not open the TIFF file for writing");
        (*env)->ReleaseStringUTFChars(env, fileName, path);
        return -1;
    }

    TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, (uint32_t) width);
    TIFFSetField(tif, TIFFTAG_IMAGELENGTH, (uint32_t) height);
    TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 1);
    TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 1);
    TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_CCITTFAX4);
    TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISWHITE);
    TIFFSetField(tif, TIFFTAG_FILLORDER, FILLORDER_MSB2LSB);
    TIFFSetField(tif, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
    TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, (uint32_t) height);
    TIFFSetField(tif, TIFFTAG_XRESOLUTION, dpiHor);
    TIFFSetField(tif, TIFFTAG_YRESOLUTION, dpiVer);
    TIFFSetField(tif, TIFFTAG_RESOLUTIONUNIT, RESUNIT_INCH);

    jintArray rowArray = (*env)->NewIntArray(env, width);
    jint *pixels = malloc(sizeof(jint) * (size_t) width);
    size_t lineBytes = ((size_t) width + 7) / 8;
    unsigned char *line = malloc(lineBytes);
    jlong result = 0;

    for (jint y = 0; y < height; y++) {
        (*env)->CallVoidMethod(env, bitmap, getPixels, rowArray, 0, width, 0, y, width, 1);
        if ((*env)->ExceptionCheck(env)) {
            result = -1;
            break;
        }
        (*env)->GetIntArrayRegion(env, rowArray, 0, width, pixels);

        memset(line, 0, lineBytes);
        for (jint x = 0; x < width; x++) {
            uint32_t c = (uint32_t) pixels[x];
            int r = (c >> 16) & 0xff;
            int level;
            if (forceBinary) {
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                level = (299 * r + 587 * g + 114 * b) / 1000;
            } else {
                level = r;
            }
            if (level < BLACK_THRESHOLD) {
                line[x >> 3] |= (unsigned char) (0x80 >> (x & 7));
            }
        }
        if (TIFFWriteScanline(tif, line, (uint32_t) y, 0) < 0) {
            throwRuntime(env, "could not write the TIFF image");
            result = -1;
            break;
        }
    }

    free(line);
    free(pixels);
    (*env)->DeleteLocalRef(env, rowArray);
    TIFFClose(tif);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    return result;
}
