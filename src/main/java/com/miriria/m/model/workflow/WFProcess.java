/*
 * Holds a reference to a workflow process that can be mapped to JSON and serialized in Java: the
 * current step, process and node ids, and an optional data-transaction id. Remote reads it from
 * the start-transaction reply and sends procId and dtxnId back as query parameters on image, batch
 * and rollback calls.
 */
package com.miriria.m.model.workflow;

import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;

public class WFProcess implements Serializable {

	private static final long serialVersionUID = 5475555793724208832L;

	@JsonProperty
    private WFStep step;
    
    @JsonProperty
    private int procId;
    
    @JsonProperty
    private int nodeId;
    
    /**
     * Boxed so it can be absent; String.valueOf in Remote turns a null here into the text "null"
     * in queries.
     */
    @JsonProperty
    private Integer dtxnId;

    // =========================================================================

    public WFStep getStep() {
        return step;
    }

    public void setStep(WFStep step) {
        this.step = step;
    }

    public int getProcId() {
        return procId;
    }

    public void setProcId(int procId) {
        this.procId = procId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public Integer getDtxnId() {
        return dtxnId;
    }

    public void setDtxnId(Integer dtxnId) {
        this.dtxnId = dtxnId;
    }

}
