/*
 * Stands in for com.facebook.FacebookException of Facebook's Android SDK 3.x.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
