/*
 * Plain holder pairing a template identifier with its display title.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.polloptions;

public class Template {
    public String templateId;
    public String title;
}
