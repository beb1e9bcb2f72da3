package com.obtenor.online.apps.inc.vobeapp.fragment.participantlist;

/**
 * A user as the participant list shows it: the uid and the name to display.
 */
public class Participant {
    private final String uid;
    private final String name;

    public Participant(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
