/*
 * Stands in for com.facebook.FacebookOperationCanceledException of Facebook's Android SDK 3.x:
 * the user backed out of the sign-in.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
