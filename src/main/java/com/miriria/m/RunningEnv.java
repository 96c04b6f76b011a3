package com.miriria.m;

import com.miriria.m.model.Batch;
import com.miriria.m.model.Job;
import com.miriria.m.ui.UrlSettings;

/**
 * One entry of GlobalState's environment stack: an internal run (started from the launcher) or
 * an external call (started by another app's URL, with its UrlSettings and Job).
 */
public class RunningEnv {

    public boolean isExternalCall;
    /**
     * The current batch of this environment, or null.
     */
    public Batch batch;
    /**
     * The settings of the calling URL; null for an internal run.
     */
    public UrlSettings urlSettings;
    public Job job;
    private boolean popupCallerOnFinish = false;

    public RunningEnv(Boolean isExtCall, UrlSettings urlSettings, Job job) {
        this.isExternalCall = isExtCall;
        this.urlSettings = urlSettings;
        this.job = job;
    }

    public void setPopupCallerOnFinish(boolean popupCallerOnFinish) {
        this.popupCallerOnFinish = popupCallerOnFinish;
    }

    public boolean getPopupCallerOnFinish() {
        return popupCallerOnFinish;
    }
}
