/*
 * Describes one workflow step as JSON-mapped data: its name, its activity and a list of name/value
 * parameters, all exposed only through field annotations.
 */
package com.miriria.m.model.workflow;

import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class WFStep implements Serializable {

	private static final long serialVersionUID = -4568977811720081287L;

	@JsonProperty
    protected String name;

    @JsonProperty
    protected String activity;

    @JsonProperty
    protected List<Parameter> parameter;

    // =========================================================================

    static class Parameter implements Serializable {
        @JsonProperty
        protected String name;

        @JsonProperty
        protected String value;
    }

}
