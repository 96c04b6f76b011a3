package com.miriria.m.util;

import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A simple class that wraps a single base64-encoded image for JSON serialization.
 */
public class TrxWebServerImage implements Serializable {

    private static final long serialVersionUID = -5903542566932426978L;

    @JsonProperty
    private String imgBase64;

    public TrxWebServerImage(String imageBase64){
        super();
        this.imgBase64 = imageBase64;
    }

}
