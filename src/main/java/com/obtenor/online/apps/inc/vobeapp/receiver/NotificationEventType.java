/*
 * Maps the event type strings carried by notifications to constants. Each constant records whether
 * it should still notify while the app is open.
 */
package com.obtenor.online.apps.inc.vobeapp.receiver;

public enum NotificationEventType {
    /**
     * The second argument is the notifyWhileOpen flag returned by notifyWhileOpen().
     */
    CHAT("chat", false),
    INVITE("invite", false),
    INVITE_REMINDER("inviteReminder", false),
    PIN("pin", false),
    VOTE("vote", false),
    BUBBLE("bubble", false),
    INVITATION_ACCEPTED("invitationAccepted", false),
    CONTACT_REGISTERED("contactRegistered", true),
    CONTACT_ADDED("contactAdded", true),
    JOIN_POLL_REQUEST("joinPollRequest", false),
    MPN("massPushNotification", true),
    DEADLINE_STARTED("deadlineStarted", true),
    DEADLINE_CANCELLED("deadlineCancelled", true),
    DEADLINE_EXPIRES("deadlineExpires", true),
    DEADLINE_EXPIRED("deadlineExpired", true),
    VOBE_DECIDED("vobeDecided", true),
    VOBE_RESUMED("vobeResumed", true),
    USER_LIFE_CYCLE("userLifeCycle", true),
    UNDEFINED("undefined", true);

    private final String type;
    private final boolean notifyWhileOpen;

    NotificationEventType(String type, boolean notifyWhileOpen) {
        this.type = type;
        this.notifyWhileOpen = notifyWhileOpen;
    }

    public String getType() {
        return type;
    }

    public boolean notifyWhileOpen() {
        return notifyWhileOpen;
    }

    /**
     * Compares against the type strings, not the constant names, and is case sensitive. So
     * "vobeDecided" gives VOBE_DECIDED, while "VOBE_DECIDED", an unknown string or null falls back
     * to UNDEFINED.
     */
    public static NotificationEventType getByTypeName(String typeName) {
        for (NotificationEventType eventType : NotificationEventType.values()) {
            if (eventType.getType().equals(typeName)) {
                return eventType;
            }
        }
        return UNDEFINED;
    }
}
