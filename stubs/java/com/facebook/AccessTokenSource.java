/*
 * Stands in for com.facebook.AccessTokenSource of Facebook's Android SDK 3.x. Only the type is
 * used: the provider passes null to AccessToken.createFromExistingAccessToken.
 */
package com.facebook;

public enum AccessTokenSource {
}
