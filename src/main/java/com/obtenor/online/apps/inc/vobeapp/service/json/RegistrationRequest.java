/*
 * Carries the data for registering a user: mobile number, the confirmation code received, display
 * name, locale, device type and version, all as plain strings. It does not extend ApiRequest, so
 * it holds none of that type's fields.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * This request registers a user by mobile number and confirmation code.
 */
public class RegistrationRequest {

    private String mobile;

    /**
     * Goes with mobile: it is the confirmation code requested for that number.
     */
    private String code;

    private String name;

    private String locale;

    private String devicetype;

    private String version;

    public String getMobile() {
        return mobile;
    }

    public void setMobile( String mobile ) {
        this.mobile = mobile;
    }

    public String getCode() {
        return code;
    }

    public void setCode( String code ) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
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

    public String getVersion() {
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }
}
