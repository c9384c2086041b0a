/*
 * Holds a name and an on/off state, both publicly mutable.
 */
package com.brilalix.mapengine;

/**
 * Flag with a name
 */

final class NamedFlag {

    public String name;
    public boolean enabled;

    public NamedFlag(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }



}
