package com.miriria.m.model.index;

import com.miriria.m.model.Job;

import java.io.Serializable;

/**
 * The index class of a job's batches. Same JSON shape as IndexClass; the owning job is a plain
 * back-reference set by the job, not a JSON field.
 */
public class BatchClass extends IndexClass implements Serializable {

    private static final long serialVersionUID = 2837741609120318825L;

    private Job job;

    public BatchClass() {
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    @Override
    public BatchClass clone() {
        return (BatchClass) super.clone();
    }

    /**
     * The copy keeps uuid, id, version and the job reference.
     */
    @Override
    public BatchClass backup() {
        return (BatchClass) super.backup();
    }
}
