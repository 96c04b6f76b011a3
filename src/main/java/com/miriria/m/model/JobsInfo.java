/*
 * Holds a JSON payload of jobs, document classes, folder classes and field types under singular
 * keys such as "job". Its getters return an empty list when a list was absent.
 */
package com.miriria.m.model;

import com.miriria.m.model.index.DocumentClass;
import com.miriria.m.model.index.FieldType;
import com.miriria.m.model.index.FolderClass;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class JobsInfo implements Serializable {

    private static final long serialVersionUID = 5217173952043039993L;

    @JsonProperty("job")
    private List<Job> jobs;

    @JsonProperty("documentClass")
    private List<DocumentClass> DCs;

    @JsonProperty("folderClass")
    private List<FolderClass> FCs;

    @JsonProperty("fieldType")
    private List<FieldType> FTs;

    public List<Job> getJobs() {
        // Collections.EMPTY_LIST is immutable, so callers cannot add to the list returned for an
        // absent payload.
        return jobs == null ? Collections.EMPTY_LIST : jobs;
    }

    public List<FieldType> getFieldTypes() {
        return FTs == null ? Collections.EMPTY_LIST : FTs;
    }
}
