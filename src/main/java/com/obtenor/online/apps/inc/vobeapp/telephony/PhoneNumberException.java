/*
 * A checked exception for phone number handling that keeps a message and the underlying cause.
 */
package com.obtenor.online.apps.inc.vobeapp.telephony;

public class PhoneNumberException extends Exception {

    public PhoneNumberException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
