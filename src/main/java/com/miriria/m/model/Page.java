/*
 * Describes one page image inside a batch: its size, resolution and color mode, plus the names of
 * its working, original, upload and thumbnail files, each resolved against the owning batch's
 * folder. A page counts as processed when fileName differs from origFileName, and revertToOriginal
 * deletes the processed file and points back at the original. An upload file has a sibling flag
 * file, and deleteUploadIntermediateFiles clears both.
 */
package com.miriria.m.model;

import com.miriria.m.ImageColorMode;
import com.miriria.m.util.SafeMethods;
import com.owlike.genson.annotation.JsonProperty;

import java.io.File;
import java.io.Serializable;

public class Page extends WNode implements Cloneable, Serializable {

    private static final long serialVersionUID = -1295180261572353558L;

    public static final String TIF_EXT = "tif";

    /**
     * Size and dpi stay at -1 until real values are recorded.
     */
    @JsonProperty
    protected int imageWidth = -1;

    @JsonProperty
    protected int imageHeight = -1;

    @JsonProperty
    protected double dpiX = -1;

    @JsonProperty
    private double dpiY = -1;

    private String md5hash;

    private String title = null;

    private String fileName = null;

    private String origFileName = null;

    /**
     * This field, not fileName, is written under the JSON key "fileName"; fileName itself has no
     * annotation.
     */
    @JsonProperty("fileName")
    private String uploadFileName = null;

    @JsonProperty
    private String sourceName = null;

    private ImageColorMode imageColorMode = ImageColorMode.COLOR;

    private transient boolean deleted = false;

    private String prefix = null;

    private String thumbFileName = null;

    public static final String SUFFIX_ORIGINAL_IMAGE = "original";
    public static final String SUFFIX_PROCESSED_IMAGE = "processed";
    public static final String SUFFIX_UPLOADED = "uploaded";

    /**
     * Property keys share the "capture." prefix; for example, PROP_GPS_LATITUDE is
     * "capture.gps.latitude".
     */
    public static final String PROP_PREFIX = "capture.";
    public static final String PROP_GPS_LATITUDE = PROP_PREFIX + "gps.latitude";
    public static final String PROP_GPS_LONGITUDE = PROP_PREFIX + "gps.longitude";
    public static final String PROP_GPS_ALTITUDE = PROP_PREFIX + "gps.altitude";
    public static final String PROP_GPS_ADDRESS = PROP_PREFIX + "gps.address";
    public static final String PROP_GPS_TIMESTAMP = PROP_PREFIX + "gps.timestamp";
    public static final String PROP_GPS_PROCESSING_METHOD = PROP_PREFIX + "gps.processing_method";

    @Override
    public Page clone() {
        return (Page) super.clone();
    }

    /**
     * The page must hang under a batch and have fileName set, since File(File, String) throws
     * NullPointerException for a null child name.
     */
    public File getImageFile() {
        return new File(getBatch().getBatchFolder(), getFileName());
    }

    public File getOriginalImageFile() {
        return new File(getBatch().getBatchFolder(), getOrigFileName());
    }

    public File getUploadImageFile() {
        return getUploadFileName() == null ? null : new File(getBatch().getBatchFolder(), getUploadFileName());
    }

    public File getThumbFile() {
        return getThumbFileName() == null ? null : new File(getBatch().getBatchFolder(), getThumbFileName());
    }

    public double getDpiX() {
        return dpiX;
    }

    public void setDpiX(double dpiX) {
        this.dpiX = dpiX;
    }

    public double getDpiY() {
        return dpiY;
    }

    public void setDpiY(double dpiY) {
        this.dpiY = dpiY;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String filename) {
        this.fileName = filename;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getMd5hash() {
        return md5hash;
    }

    public void setMd5hash(String md5hash) {
        this.md5hash = md5hash;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isEDoc() {
        return false;
    }

    public void deleteAllFiles()
    {
        SafeMethods.delete(getImageFile());
        SafeMethods.delete(getOriginalImageFile());
        SafeMethods.delete(getUploadFlagFile());
        SafeMethods.delete(getUploadImageFile());
        SafeMethods.delete(getThumbFile());
    }

    /**
     * The flag file is a sibling of the upload file with ".uploaded" appended, so "scan.jpeg"
     * gives "scan.jpeg.uploaded"; it is null when no upload name is set.
     */
    public File getUploadFlagFile() {
        return getUploadFileName() == null ? null :
                new File(getUploadImageFile().getParent(), getUploadImageFile().getName() + "." + SUFFIX_UPLOADED);
    }

    /**
     * The upload file is kept when it is the same path as the working image. The name is cleared
     * last because the flag and upload paths are computed from it; afterwards both getters return
     * null.
     */
    public void deleteUploadIntermediateFiles() {
        if (!getImageFile().equals(getUploadImageFile())) {
            SafeMethods.delete(getUploadImageFile());
        }
        SafeMethods.delete(getUploadFlagFile());
        SafeMethods.delete(getThumbFile());
        setUploadFileName(null);
    }

    /**
     * The processed file is deleted before fileName is reassigned, because getImageFile resolves
     * the current fileName. The color mode goes back to COLOR along with the original.
     */
    public void revertToOriginal()
    {
        if (!hasProcessed())
        {
            return;
        }

        this.getImageFile().delete();
        this.fileName = this.origFileName;
        this.imageColorMode = ImageColorMode.COLOR;
    }

    /**
     * origFileName must be set, or this throws NullPointerException. A null fileName counts as
     * processed.
     */
    public boolean hasProcessed()
    {
        return !getOrigFileName().equals(getFileName());
    }

    public String getOrigFileName() {
        return origFileName;
    }

    public void setOrigFileName(String origFileName) {
        this.origFileName = origFileName;
    }

    public ImageColorMode getImageColorMode() {
        return imageColorMode;
    }

    public void setImageColorMode(ImageColorMode imageColorMode) {
        this.imageColorMode = imageColorMode;
    }

    /**
     * Example: id "p7" gives "p7.original.jpeg" or "p7.processed.jpeg".
     */
    public static String getTemplateFileName(String id, boolean original) {
        return String.format("%s.%s.jpeg", id, original ? SUFFIX_ORIGINAL_IMAGE : SUFFIX_PROCESSED_IMAGE);
    }

    /**
     * Write-once: once a non-null prefix is stored, any further call throws, even with the same
     * value. Storing null leaves the prefix settable.
     */
    public void setPrefix(String prefix) {
        if (this.prefix != null) {
            throw new RuntimeException("Cannot set prefix more than once");
        }
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public boolean indexingRequired() {
        return false;
    }

    public File getBaseFolder() {
        return getBatch().getBatchFolder();
    }

    public String getThumbFileName() {
        return thumbFileName;
    }

    public void setThumbFileName(String thumbFileName) {
        this.thumbFileName = thumbFileName;
    }
}
