/*
 * Holds one page image's id, modification time, pixel size and colour mode for Genson JSON output,
 * and it is Java-serializable too. In JSON, pageUuid appears as "pageUUID" and the image size as
 * "width" and "height". modified and colorMode keep their field names. The constructor is the only
 * place the fields are set.
 */
package com.miriria.m.util;

import com.miriria.m.ImageColorMode;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * A simple class that wraps the info of one page image of the current task for JSON serialization.
 */
public class TrxWebServerImageInfo implements Serializable {

    private static final long serialVersionUID = -5903542566932426979L;

    @JsonProperty( "pageUUID")
    private String pageUuid;

    @JsonProperty
    private Date modified;

    @JsonProperty( "width")
    private int imageWidth;

    @JsonProperty( "height")
    private int imageHeight;

    @JsonProperty
    private ImageColorMode colorMode;

    public TrxWebServerImageInfo(String pageUuid, Date modified, int imageWidth, int imageHeight, ImageColorMode colorMode){
        super();

        this.pageUuid = pageUuid;
        this.modified = modified;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.colorMode = colorMode;
    }

}
