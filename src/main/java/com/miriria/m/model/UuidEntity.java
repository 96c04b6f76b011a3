/*
 * Contract for cloneable entities that are identified by a UUID string.
 */
package com.miriria.m.model;

public interface UuidEntity extends Cloneable{

    String getUuid();

    UuidEntity clone();

    boolean equals(Object o);

    int hashCode();
}
