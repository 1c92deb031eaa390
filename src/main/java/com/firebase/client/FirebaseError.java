package com.firebase.client;

/**
 * Why the server refused a listen or a write.
 */
public class FirebaseError {
    private final String message;

    /**
     * message is null when the server's refusal carried no "error" text.
     */
    public FirebaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public String toString() {
        return "FirebaseError: " + this.message;
    }
}
