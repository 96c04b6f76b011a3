/*
 * Status reply for the transfer web server, carrying the task id, the active and finished flags
 * and one info entry per image, turned into JSON by Serializer.
 */
package com.miriria.m.util;

import com.miriria.m.ImageColorMode;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple class that wraps the task status and a serializable list of image infos
 */
public class TrxWebServerStatus implements Serializable {

    private static final long serialVersionUID = -5903542566932426980L;

    @JsonProperty
    private boolean isActive;

    @JsonProperty
    private boolean isFinished;

    @JsonProperty
    private String taskID;

    /**
     * Written under the JSON key images; entries keep the order of addImageInfo calls, which in
     * the server follows the batch's page order.
     */
    @JsonProperty( "images")
    private List<TrxWebServerImageInfo> trxWebServerImageInfoList = new ArrayList<TrxWebServerImageInfo>();

    public TrxWebServerStatus(String taskID, boolean isActive, boolean isFinished){
        super();

        this.taskID = taskID;
        this.isActive = isActive;
        this.isFinished = isFinished;
    }

    public void addImageInfo(String pageUuid,  Date modifiedData, int iw, int ih, ImageColorMode imageColorMode){

        TrxWebServerImageInfo trxWebServerImageInfo = new TrxWebServerImageInfo(pageUuid, modifiedData, iw, ih, imageColorMode);
        trxWebServerImageInfoList.add( trxWebServerImageInfo);
    }

    /**
     * Serializer is built to read fields, not methods, so these accessors do not shape the JSON;
     * the keys come from the annotated fields.
     */
    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setIsFinished(boolean finished) {
        isFinished = finished;
    }

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

}
