package com.altero.pugpig.net.auth;

/**
 * An authorisation failure. Codes: -1 not signed in or unknown, -2 no answer from the server,
 * -3 purchase cancelled, -4 subscription expired, -7 sign-in refused, -9 no network.
 */
public class AuthError extends Exception {
    private final int code;

    public AuthError(int code) {
        // No message and no cause.
        this(code, null, null, false);
    }

    public AuthError(int code, String message, Throwable cause, boolean suppressDisplay) {
        super(message, cause);
        this.code = code;
    }

    /**
     * One of the negative codes listed above.
     */
    public int code() {
        return code;
    }
}
