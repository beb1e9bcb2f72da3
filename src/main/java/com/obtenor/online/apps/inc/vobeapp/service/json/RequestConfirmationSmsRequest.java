/*
 * Asks for a confirmation code for a mobile number. It carries the locale and device type, and
 * messageType picks how the code is delivered.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * This request asks for a confirmation code by SMS or voice call.
 */
public class RequestConfirmationSmsRequest {

    private String mobile;

    private String locale;

    private String devicetype;

    /**
     * Null until set; no default delivery kind is chosen here.
     */
    private MessageType messageType;

    public String getMobile() {
        return mobile;
    }

    public void setMobile( String mobile ) {
        this.mobile = mobile;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale( String locale ) {
        this.locale = locale;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype( String devicetype ) {
        this.devicetype = devicetype;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType( MessageType messageType ) {
        this.messageType = messageType;
    }
}
