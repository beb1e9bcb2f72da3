/*
 * Holds one named profile setting whose value is a list of strings rather than a single value.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.List;

/**
 * A profile setting with several values.
 */
public class ProfileSetting {

    private String name;

    /**
     * Stored by reference as set and null until setMultivalue is called.
     */
    private List<String> multivalue;

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public List<String> getMultivalue() {
        return multivalue;
    }

    public void setMultivalue( List<String> multivalue ) {
        this.multivalue = multivalue;
    }
}
