/*
 * Declares an empty class with no fields or methods.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

public class UserState {
}
