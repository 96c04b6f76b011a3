/*
 * A Page whose only change is that isEDoc returns true instead of false.
 */
package com.miriria.m.model;

import java.io.Serializable;

public class PageEDoc extends Page implements Serializable {

    private static final long serialVersionUID = 234607412327820371L;

    @Override
    public boolean isEDoc() {
        return true;
    }

}
