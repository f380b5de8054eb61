package org.linphone.core;

/**
 * Stand-in for the liblinphone SDK's call end reasons (org.linphone.core.Reason): only Busy is used.
 */
public class Reason {
    public static final Reason Busy = new Reason("Busy here");

    private final String message;

    private Reason(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
