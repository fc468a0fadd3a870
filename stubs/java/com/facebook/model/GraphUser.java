/*
 * Stands in for com.facebook.model.GraphUser of Facebook's Android SDK 3.x: only the user's id.
 */
package com.facebook.model;

public interface GraphUser {
    String getId();
}
