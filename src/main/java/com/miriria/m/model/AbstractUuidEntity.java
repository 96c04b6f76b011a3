package com.miriria.m.model;

import com.miriria.m.util.UuidUtil;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Base of the entities identified by a uuid, with an optional server-side int id. Equality and the
 * hash code use the uuid only, so an entity read back from disk or JSON equals the original.
 * The setter names setUuid(String) and setId(int) are looked up by reflection in
 * EntityPropertySetters.
 */
public abstract class AbstractUuidEntity implements UuidEntity, Unique, Serializable, Cloneable {

    private static final long serialVersionUID = 4210648123870316514L;

    @JsonProperty("uuid")
    private String uuid;

    /** server-side id, 0 when not known */
    @JsonProperty("id")
    private int id;

    public AbstractUuidEntity() {
        this.uuid = UuidUtil.generateUuid();
    }

    /**
     * Never returns null: a missing uuid is generated and kept.
     */
    @Override
    public String getUuid() {
        if (uuid == null) {
            uuid = UuidUtil.generateUuid();
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Shallow copy that is a new entity: it gets a new uuid and id 0.
     */
    @Override
    public AbstractUuidEntity clone() {
        AbstractUuidEntity that = copy();
        that.uuid = UuidUtil.generateUuid();
        that.id = 0;
        return that;
    }

    /**
     * Shallow copy of the same entity: uuid and id are kept.
     */
    public AbstractUuidEntity backup() {
        return copy();
    }

    private AbstractUuidEntity copy() {
        try {
            return (AbstractUuidEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen, this class is Cloneable
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return UuidUtil.uuidEntitiesEqual(this, o);
    }

    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }
}
