/*
 * Holds one server setting as a name and value pair, both plain strings.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * A server setting, name and value.
 */
public class Setting {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }
}
