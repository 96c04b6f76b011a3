/*
 * Marks objects that carry an integer version number.
 */
package com.miriria.m.model;

public interface VersionedEntity {

    int getVersion();

}
