/*
 * Creates a new default Genson object/JSON mapper on every call; no instance is cached or shared.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;

/**
 * Provide Object/Json mapping functionalities
 */
public class MapperUtils {
    public static Genson getGenson() {
        return new GensonBuilder().create();
    }
}
