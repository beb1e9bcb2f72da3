package com.obtenor.online.apps.inc.vobeapp.util;

/**
 * Null-safe comparison, as java.util.Objects offers from API level 19 on.
 */
public final class Objects {

    private Objects() {
    }

    public static boolean equals(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
