package com.miriria.m.model;

import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * AbstractUuidEntity with an int version. A clone starts again at version 0, a backup keeps it.
 * setVersion(int) is looked up by reflection in EntityPropertySetters.
 */
public abstract class AbstractVersionedEntity extends AbstractUuidEntity implements VersionedEntity, Serializable {

    private static final long serialVersionUID = -3356872296541270912L;

    @JsonProperty("version")
    private int version;

    public AbstractVersionedEntity() {
    }

    @Override
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public AbstractVersionedEntity clone() {
        AbstractVersionedEntity that = (AbstractVersionedEntity) super.clone();
        that.version = 0;
        return that;
    }

    @Override
    public AbstractVersionedEntity backup() {
        return (AbstractVersionedEntity) super.backup();
    }
}
