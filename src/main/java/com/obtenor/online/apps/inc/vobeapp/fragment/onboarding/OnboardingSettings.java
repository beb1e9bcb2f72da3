/*
 * A plain mutable holder for values collected across the onboarding steps: the name, the parsed
 * phone number, and the profile picture's URI and crop rect. Fragments reach it through
 * getSettings(). The phone number fragment edits the stored ParsedPhoneNumber in place, so any
 * holder of that object sees the changes. The two picture fields have setters but no getters.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.graphics.RectF;
import android.net.Uri;

import com.obtenor.online.apps.inc.vobeapp.util.ParsedPhoneNumber;

public class OnboardingSettings {
    private String name;
    private ParsedPhoneNumber parsedPhoneNumber;
    private Uri profilePicturePath;
    private RectF profilePictureCropRect;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParsedPhoneNumber getParsedPhoneNumber() {
        return parsedPhoneNumber;
    }

    public void setParsedPhoneNumber(ParsedPhoneNumber parsedPhoneNumber) {
        this.parsedPhoneNumber = parsedPhoneNumber;
    }

    public void setProfilePicturePath(Uri profilePicturePath) {
        this.profilePicturePath = profilePicturePath;
    }

    public void setProfilePictureCropRect(RectF profilePictureCropRect) {
        this.profilePictureCropRect = profilePictureCropRect;
    }
}
