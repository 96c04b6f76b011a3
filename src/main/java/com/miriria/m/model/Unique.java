/*
 * Marks objects that expose an integer id.
 */
package com.miriria.m.model;

public interface Unique {

    int getId();

}
